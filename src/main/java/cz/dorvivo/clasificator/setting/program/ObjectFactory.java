package cz.dorvivo.clasificator.setting.program;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry JAXB uses to create each bound class of this package, including the nested Argument.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: cz.dorvivo.clasificator.setting.program
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Arguments }
     *
     */
    public Arguments createArguments() {
        // Returns a new instance with its list still null until first accessed.
        return new Arguments();
    }

    /**
     * Create an instance of {@link Program }
     *
     */
    public Program createProgram() {
        return new Program();
    }

    /**
     * Create an instance of {@link Arguments.Argument }
     *
     */
    public Arguments.Argument createArgumentsArgument() {
        // The nested class gets its own factory method because JAXB creates it separately from
        // Arguments.
        return new Arguments.Argument();
    }

    /**
     * Create an instance of {@link IOtypes }
     *
     */
    public IOtypes createIOtypes() {
        return new IOtypes();
    }

    /**
     * Create an instance of {@link Actions }
     *
     */
    public Actions createActions() {
        return new Actions();
    }

    /**
     * Create an instance of {@link IOclasses }
     *
     */
    public IOclasses createIOclasses() {
        return new IOclasses();
    }

    /**
     * Create an instance of {@link IOclass }
     *
     */
    public IOclass createIOclass() {
        return new IOclass();
    }

    /**
     * Create an instance of {@link DatabaseDrivers }
     *
     */
    public DatabaseDrivers createDatabaseDrivers() {
        return new DatabaseDrivers();
    }

}
