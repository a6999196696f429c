package cz.dorvivo.clasificator.setting;

import cz.dorvivo.clasificator.setting.program.Arguments;
import cz.dorvivo.clasificator.setting.program.IOclass;
import cz.dorvivo.clasificator.setting.program.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * Read access to the program settings bound from the settings XML.
 *
 */
public class ProgramSettings {

    private final Program program;

    public ProgramSettings(Program program) {
        this.program = program;
    }

    public String getDefaultInputPath() {
        return program.getDefaultInput();
    }

    public String getDefaultPmmlPath() {
        return program.getDefaultPmmlInput();
    }

    public String getDefaultOutputPath() {
        return program.getDefaultOutput();
    }

    public String getDefaultDelimiter() {
        return program.getDefaultDelimiter();
    }

    public String getDefaultCharset() {
        return program.getDefaultCharset();
    }

    public int getEvaluationBatchSize() {
        // The setting is stored as text. It is trimmed first, and a value that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(program.getEvaluationBatchSize().trim());
    }

    public List<Arguments.Argument> getArguments() {
        return program.getArguments().getArgument();
    }

    /**
     * Returns the configured database driver class names, an empty list when
     * the settings have none.
     *
     * @return driver class names
     */
    public List<String> getDatabaseDrivers() {
        // The drivers element may be absent from the settings, which gives an empty list here.
        if (program.getDatabaseDrivers() == null) {
            return new ArrayList<>();
        }
        return program.getDatabaseDrivers().getDriverClass();
    }

    /**
     * Finds the IO class configured for the argument and type.
     *
     * @param forArg argument name, such as input or output
     * @param forType IO type, such as csv or database
     * @return the matching configuration, or null when none matches
     */
    public IOclass getIOclass(String forArg, String forType) {
        // Both keys are compared ignoring case. When several classes match, the first one in the
        // settings wins.
        for (IOclass ioClass : program.getIOclasses().getIOclass()) {
            if (ioClass.getForArg().equalsIgnoreCase(forArg) && ioClass.getForType().equalsIgnoreCase(forType)) {
                return ioClass;
            }
        }
        return null;
    }
}
