package cz.dorvivo.clasificator.setting.program;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Configuration of one reader or writer, bound from an IOclass element, whose element order must
 * follow propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "forArg",
    "forType",
    "forAction",
    "classname",
    "databaseConnection",
    "databaseTargetTable",
    "databaseUser",
    "databasePassword"})
@XmlRootElement(name = "IOclass")
public class IOclass {

    // forArg, forType, forAction and classname are required by the schema; the four database
    // fields are optional.
    @XmlElement(required = true)
    protected String forArg;
    @XmlElement(required = true)
    protected String forType;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ACTIONSTYPE forAction;
    @XmlElement(required = true)
    protected String classname;
    // Passed to DriverManager as the JDBC URL by the database reader.
    protected String databaseConnection;
    // Formatted unquoted into the SELECT text of the database reader.
    protected String databaseTargetTable;
    // If user or password is absent, the database reader prompts for both on standard input.
    protected String databaseUser;
    protected String databasePassword;

    /**
     * Gets the value of the forArg property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getForArg() {
        return forArg;
    }

    /**
     * Sets the value of the forArg property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setForArg(String value) {
        this.forArg = value;
    }

    /**
     * Gets the value of the forType property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getForType() {
        return forType;
    }

    /**
     * Sets the value of the forType property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setForType(String value) {
        this.forType = value;
    }

    /**
     * Gets the value of the forAction property.
     *
     * @return possible object is {@link ACTIONSTYPE }
     *
     */
    public ACTIONSTYPE getForAction() {
        return forAction;
    }

    /**
     * Sets the value of the forAction property.
     *
     * @param value allowed object is {@link ACTIONSTYPE }
     *
     */
    public void setForAction(ACTIONSTYPE value) {
        this.forAction = value;
    }

    /**
     * Gets the value of the classname property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getClassname() {
        return classname;
    }

    /**
     * Sets the value of the classname property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setClassname(String value) {
        this.classname = value;
    }

    /**
     * Gets the value of the databaseConnection property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDatabaseConnection() {
        return databaseConnection;
    }

    /**
     * Sets the value of the databaseConnection property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDatabaseConnection(String value) {
        this.databaseConnection = value;
    }

    /**
     * Gets the value of the databaseTargetTable property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDatabaseTargetTable() {
        return databaseTargetTable;
    }

    /**
     * Sets the value of the databaseTargetTable property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDatabaseTargetTable(String value) {
        this.databaseTargetTable = value;
    }

    /**
     * Gets the value of the databaseUser property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDatabaseUser() {
        return databaseUser;
    }

    /**
     * Sets the value of the databaseUser property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDatabaseUser(String value) {
        this.databaseUser = value;
    }

    /**
     * Gets the value of the databasePassword property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDatabasePassword() {
        return databasePassword;
    }

    /**
     * Sets the value of the databasePassword property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDatabasePassword(String value) {
        this.databasePassword = value;
    }

}
