package cz.dorvivo.clasificator.setting.program;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding for the arguments element, holding zero or more argument entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "argument"
})
@XmlRootElement(name = "arguments")
public class Arguments {

    protected List<Arguments.Argument> argument;

    /**
     * Gets the value of the argument property.
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the argument property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     * getArgument().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Arguments.Argument }
     *
     *
     */
    public List<Arguments.Argument> getArgument() {
        // Created lazily, so an arguments element without entries still yields an empty list.
        if (argument == null) {
            argument = new ArrayList<Arguments.Argument>();
        }
        return this.argument;
    }

    // One command line argument, with value and description both required by the schema and read
    // in that order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value",
        "description"
    })
    public static class Argument {

        @XmlElement(required = true)
        protected String value;
        @XmlElement(required = true)
        protected String description;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the description property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets the value of the description property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setDescription(String value) {
            this.description = value;
        }

    }

}
