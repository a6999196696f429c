package cz.dorvivo.clasificator.setting.program;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for the optional databaseDrivers element listing driver class names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "driverClass"
})
@XmlRootElement(name = "databaseDrivers")
public class DatabaseDrivers {

    protected List<String> driverClass;

    /**
     * Gets the value of the driverClass property.
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the driverClass property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getDriverClass().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getDriverClass() {
        // Created lazily so callers can iterate without a null check when no drivers are listed.
        if (driverClass == null) {
            driverClass = new ArrayList<String>();
        }
        return this.driverClass;
    }

}
