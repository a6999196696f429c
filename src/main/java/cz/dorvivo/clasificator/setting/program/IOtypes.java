package cz.dorvivo.clasificator.setting.program;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for the IOtypes element, a list of type name strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "iOtype"
})
@XmlRootElement(name = "IOtypes")
public class IOtypes {

    // Bound to IOtype elements; the explicit name covers the case difference from the field name.
    @XmlElement(name = "IOtype")
    protected List<String> iOtype;

    /**
     * Gets the value of the iOtype property.
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the iOtype property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getIOtype().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getIOtype() {
        // Created lazily so an element without entries yields an empty list.
        if (iOtype == null) {
            iOtype = new ArrayList<String>();
        }
        return this.iOtype;
    }

}
