package cz.dorvivo.clasificator.setting.program;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for the actions element: fields are bound directly, so the list is filled without a
 * setter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "action"
})
@XmlRootElement(name = "actions")
public class Actions {

    @XmlSchemaType(name = "string")
    protected List<ACTIONSTYPE> action;

    /**
     * Gets the value of the action property.
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the action property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getAction().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ACTIONSTYPE }
     *
     *
     */
    public List<ACTIONSTYPE> getAction() {
        // The list is created on first access, so callers never get null even if the XML had no
        // action elements.
        if (action == null) {
            action = new ArrayList<ACTIONSTYPE>();
        }
        return this.action;
    }

}
