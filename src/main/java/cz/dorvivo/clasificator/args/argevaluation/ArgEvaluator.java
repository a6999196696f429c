/*
 * Turns one command-line argument name and its parameters into an action on a ProgramExecutor.
 * "help" and "configFile" are handled directly. Every other name is paired with its first
 * parameter to look up an IOclass in the settings. The class named there is loaded by reflection
 * and built with the remaining parameters as Strings, given its IOclass if it is a
 * ConfigurableIOClass, and handed to the executor as reader or writer. Each failure goes to
 * stopExecution, with a return after it in case that call comes back.
 */
package cz.dorvivo.clasificator.args.argevaluation;

import cz.dorvivo.clasificator.args.ProgramExecutor;
import cz.dorvivo.clasificator.readers.InputReader;
import cz.dorvivo.clasificator.setting.Settings;
import cz.dorvivo.clasificator.setting.program.ACTIONSTYPE;
import cz.dorvivo.clasificator.setting.program.Arguments;
import cz.dorvivo.clasificator.setting.program.IOclass;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.writers.OutputWriter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluation of simple commandline arguments.
 *
 * This class will call static load from {@link Settings} to evaluate write and
 * read class for the program. Those are defined by arguments passed by the
 * user. Additionally there is optional list of parameter which can be passed to
 * evaluation. Those are numbers and strings.
 *
 */
public class ArgEvaluator implements Evaluator {

    /**
     * Defines case-insensitive command for help.
     */
    public static final String HELP_ARG = "help";
    /**
     * Defines case-insensitive command for providing .xml configuration file.
     */
    public static final String CONFIG_FILE_ARG = "configFile";

    /**
     * When the first parameter matches this, case-insensitively, drivers are registered before the
     * IO class is loaded.
     */
    public static final String DATABASE_ARG = "database";

    protected String argument;
    private List<String> parameters;

    public ArgEvaluator(String argument) {
        this.argument = argument;
        this.parameters = new ArrayList<>();
    }

    /**
     * Loads every configured driver class; the first one not found ends the process with status
     * 500.
     */
    private void registerDatabaseDrivers() {
        try {
            List<String> databaseDrivers = Settings.getProgramSettings().getDatabaseDrivers();
            for (String databaseDriver : databaseDrivers) {
                Class.forName(databaseDriver);
            }
        } catch (ClassNotFoundException ex) {
            System.err.println("Failed to load database driver.");
            System.err.println(ex.getMessage());
            System.exit(500);
        }
    }

    @Override
    public void evaluate(ProgramExecutor visitor) {

        // help wins whatever parameters were given.
        if (argument.equalsIgnoreCase(HELP_ARG)) {
            visitor.stopExecution(getHelpMsg());
            return;
        }

        if (argument.equalsIgnoreCase(CONFIG_FILE_ARG)) {
            if (parameters.isEmpty()) {
                visitor.stopExecution("Argument 'configFile' needs the path of a settings file.");
                return;
            }
            // Only the first parameter is used as the settings path; any further ones are ignored.
            Settings.loadSettings(parameters.get(0));
            return;
        }

        // Every other argument needs at least a datatype parameter.
        if (parameters.isEmpty()) {
            visitor.stopExecution(Constants.ERR_ARG_PARAMETER_MISSING);
            return;
        }

        String datatype = parameters.get(0);
        // For example, argument "input" with parameters ["csv", "a.csv", ";"] looks up the IOclass
        // for ("input", "csv"); a null result means that pairing is not configured.
        IOclass iOclass = Settings.getProgramSettings().getIOclass(argument, datatype);
        if (iOclass == null) {
            visitor.stopExecution(String.format(Constants.ERR_ARG_TYPE_NOT_SUPPORTED, argument, datatype));
            return;
        }

        if (datatype.equalsIgnoreCase(DATABASE_ARG)) {
            registerDatabaseDrivers();
        }

        String classname = iOclass.getClassname();

        Class<?> forName;
        try {
            forName = Class.forName(classname);
        } catch (ClassNotFoundException ex) {
            visitor.stopExecution(String.format(Constants.ERR_IO_CLASS_NOT_FOUND, classname));
            return;
        }
        // The constructor is matched by count: ["csv", "a.csv", ";"] needs a (String, String)
        // constructor, and ["csv"] alone needs the no-argument one.
        Class[] parameterTypes = new Class[parameters.size() - 1];
        for (int i = 0; i < parameterTypes.length; i++) {
            parameterTypes[i] = String.class;
        }

        List<String> subList;
        if (parameters.size() - 1 > 0) {
            subList = parameters.subList(1, parameters.size());
        } else {
            subList = new ArrayList<>();
        }

        Object object;
        try {
            // Any failure here, including an exception thrown inside the constructor, is reported
            // as a wrong number of parameters.
            object = forName.getConstructor(parameterTypes).newInstance(subList.toArray());
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            visitor.stopExecution(Constants.ERR_WRONG_NUMBER_OF_PARAMS);
            return;
        }

        // The configuration arrives after construction, so constructors cannot rely on it.
        if (object instanceof ConfigurableIOClass) {
            ((ConfigurableIOClass) object).setIoClass(iOclass);
        }

        ACTIONSTYPE forAction = iOclass.getForAction();

        setActionForVisitor(visitor, forAction, object);

    }

    /**
     * The IOclass action decides the role: READ casts the object to InputReader, WRITE casts it to
     * OutputWriter, and any other action stops execution.
     */
    private void setActionForVisitor(ProgramExecutor visitor, ACTIONSTYPE forAction, Object object) {
        switch (forAction) {
            case READ:
                visitor.setReader((InputReader) object);
                break;
            case WRITE:
                visitor.setWriter((OutputWriter) object);
                break;
            default:
                visitor.stopExecution(String.format(Constants.ERR_ACTION_NOT_SUPPORTED, forAction));
                break;
        }
    }

    private String getHelpMsg() {
        String supportedArgs = "Supported program arguments:\n";

        for (Arguments.Argument argument : Settings.getProgramSettings().getArguments()) {
            // "-%-10s" left-pads each argument name to ten characters, so "help" prints as "-help"
            // followed by six spaces and then the description.
            supportedArgs += String.format("-%-10s%s\n", argument.getValue(), argument.getDescription());
        }

        return supportedArgs;
    }

    @Override
    public void addParameter(String param) {
        this.parameters.add(param);
    }

    @Override
    public Evaluator clearParameters() {
        this.parameters.clear();
        // Returns this so a reused evaluator can be cleared and filled in one chain.
        return this;
    }

    @Override
    public String toString() {
        // Rebuilds the argument as typed, for example "-input csv a.csv".
        String result = "-" + this.argument;
        for (String parameter : this.parameters) {
            result += " " + parameter;
        }
        return result;
    }
}
