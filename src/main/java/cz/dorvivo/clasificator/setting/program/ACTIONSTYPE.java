/*
 * Maps the two action strings used in the settings XML, read and write, to enum constants and
 * back.
 */
package cz.dorvivo.clasificator.setting.program;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ACTIONS_TYPE")
@XmlEnum
public enum ACTIONSTYPE {

    @XmlEnumValue("read")
    READ("read"),
    @XmlEnumValue("write")
    WRITE("write");
    private final String value;

    ACTIONSTYPE(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Does a linear, case-sensitive match on the stored string; any other value, null included,
     * throws IllegalArgumentException.
     */
    public static ACTIONSTYPE fromValue(String v) {
        for (ACTIONSTYPE c: ACTIONSTYPE.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
