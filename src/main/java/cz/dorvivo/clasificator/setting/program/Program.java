package cz.dorvivo.clasificator.setting.program;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of the program settings XML; elements are expected in the propOrder listed below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultInput",
    "defaultPmmlInput",
    "defaultOutput",
    "defaultDelimiter",
    "defaultCharset",
    "evaluationBatchSize",
    "arguments",
    "iOtypes",
    "actions",
    "iOclasses",
    "databaseDrivers"
})
@XmlRootElement(name = "program")
public class Program {

    // Every element except databaseDrivers is marked required by the schema.
    @XmlElement(required = true)
    protected String defaultInput;
    @XmlElement(required = true)
    protected String defaultPmmlInput;
    @XmlElement(required = true)
    protected String defaultOutput;
    @XmlElement(required = true)
    protected String defaultDelimiter;
    @XmlElement(required = true)
    protected String defaultCharset;
    // Kept as text here, since the XML holds a string.
    @XmlElement(required = true)
    protected String evaluationBatchSize;
    @XmlElement(required = true)
    protected Arguments arguments;
    // The explicit names IOtypes and IOclasses bind the uppercase XML elements to the
    // lowercase-started fields.
    @XmlElement(name = "IOtypes", required = true)
    protected IOtypes iOtypes;
    @XmlElement(required = true)
    protected Actions actions;
    @XmlElement(name = "IOclasses", required = true)
    protected IOclasses iOclasses;
    // Optional, so this may be null when the settings list no drivers.
    protected DatabaseDrivers databaseDrivers;

    /**
     * Gets the value of the defaultInput property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDefaultInput() {
        return defaultInput;
    }

    /**
     * Sets the value of the defaultInput property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDefaultInput(String value) {
        this.defaultInput = value;
    }

    /**
     * Gets the value of the defaultPmmlInput property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDefaultPmmlInput() {
        return defaultPmmlInput;
    }

    /**
     * Sets the value of the defaultPmmlInput property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDefaultPmmlInput(String value) {
        this.defaultPmmlInput = value;
    }

    /**
     * Gets the value of the defaultOutput property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDefaultOutput() {
        return defaultOutput;
    }

    /**
     * Sets the value of the defaultOutput property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDefaultOutput(String value) {
        this.defaultOutput = value;
    }

    /**
     * Gets the value of the defaultDelimiter property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDefaultDelimiter() {
        return defaultDelimiter;
    }

    /**
     * Sets the value of the defaultDelimiter property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDefaultDelimiter(String value) {
        this.defaultDelimiter = value;
    }

    /**
     * Gets the value of the defaultCharset property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDefaultCharset() {
        return defaultCharset;
    }

    /**
     * Sets the value of the defaultCharset property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDefaultCharset(String value) {
        this.defaultCharset = value;
    }

    /**
     * Gets the value of the evaluationBatchSize property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getEvaluationBatchSize() {
        return evaluationBatchSize;
    }

    /**
     * Sets the value of the evaluationBatchSize property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setEvaluationBatchSize(String value) {
        this.evaluationBatchSize = value;
    }

    /**
     * Gets the value of the arguments property.
     *
     * @return possible object is {@link Arguments }
     *
     */
    public Arguments getArguments() {
        return arguments;
    }

    /**
     * Sets the value of the arguments property.
     *
     * @param value allowed object is {@link Arguments }
     *
     */
    public void setArguments(Arguments value) {
        this.arguments = value;
    }

    /**
     * Gets the value of the iOtypes property.
     *
     * @return possible object is {@link IOtypes }
     *
     */
    public IOtypes getIOtypes() {
        return iOtypes;
    }

    /**
     * Sets the value of the iOtypes property.
     *
     * @param value allowed object is {@link IOtypes }
     *
     */
    public void setIOtypes(IOtypes value) {
        this.iOtypes = value;
    }

    /**
     * Gets the value of the actions property.
     *
     * @return possible object is {@link Actions }
     *
     */
    public Actions getActions() {
        return actions;
    }

    /**
     * Sets the value of the actions property.
     *
     * @param value allowed object is {@link Actions }
     *
     */
    public void setActions(Actions value) {
        this.actions = value;
    }

    /**
     * Gets the value of the iOclasses property.
     *
     * @return possible object is {@link IOclasses }
     *
     */
    public IOclasses getIOclasses() {
        return iOclasses;
    }

    /**
     * Sets the value of the iOclasses property.
     *
     * @param value allowed object is {@link IOclasses }
     *
     */
    public void setIOclasses(IOclasses value) {
        this.iOclasses = value;
    }

    /**
     * Gets the value of the databaseDrivers property.
     *
     * @return possible object is {@link DatabaseDrivers }
     *
     */
    public DatabaseDrivers getDatabaseDrivers() {
        // May return null, since databaseDrivers is the one element not marked required.
        return databaseDrivers;
    }

    /**
     * Sets the value of the databaseDrivers property.
     *
     * @param value allowed object is {@link DatabaseDrivers }
     *
     */
    public void setDatabaseDrivers(DatabaseDrivers value) {
        this.databaseDrivers = value;
    }

}
