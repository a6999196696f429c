package cz.dorvivo.clasificator.setting.program;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for IOclasses; the element name is set explicitly because the field name iOclass
 * differs in case from IOclass.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "iOclass"
})
@XmlRootElement(name = "IOclasses")
public class IOclasses {

    // The explicit name makes each IOclass child element bind into this list.
    @XmlElement(name = "IOclass")
    protected List<IOclass> iOclass;

    /**
     * Gets the value of the iOclass property.
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the iOclass property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getIOclass().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link IOclass }
     *
     *
     */
    public List<IOclass> getIOclass() {
        // Created lazily, so an empty IOclasses element yields an empty list rather than null.
        if (iOclass == null) {
            iOclass = new ArrayList<IOclass>();
        }
        return this.iOclass;
    }

}
