/*
 * Parses the program's settings file with the Jackson mapper into one static ProgramSettings
 * instance that the rest of the program reads through getProgramSettings. Each public load method
 * picks a path and passes it to loadProgramSetting, which ends the process if the file is absent
 * or cannot be read as a Program. The shared field is therefore assigned only on a successful
 * parse. A load must finish before any read, because getProgramSettings throws
 * IllegalStateException until then.
 */
package cz.dorvivo.clasificator.setting;

import cz.dorvivo.clasificator.setting.program.Program;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.util.JacksonUtil;
import cz.dorvivo.clasificator.util.OutputHelper;

import java.io.File;
import java.io.IOException;

/**
 * Class for loading and handling program settings
 *
 */
public class Settings {

    private static final String DEFAULT_PROGRAM_SETTING_DIR = "settings/";
    private static final String DEFAULT_PROGRAM_SETTING = DEFAULT_PROGRAM_SETTING_DIR + "programSettings.xml";
    /**
     * Like the default path, this is a relative path, so java.io.File resolves it against the
     * process working directory.
     */
    private static final String DEFAULT_PROGRAM_TEST_SETTING_DIR = "src/test/data/";
    private static final String DEFAULT_PROGRAM_TEST_SETTING = DEFAULT_PROGRAM_TEST_SETTING_DIR + "programTestSettings.xml";
 
    private static ProgramSettings programSettings;

    /**
     * Loads program settings from default path
     */
    public static void loadSettings() {
        loadProgramSetting(DEFAULT_PROGRAM_SETTING);
    }

    /**
     * Loads program settings from given path
     */
    public static void loadSettings(String settingPath) {
        File setting = new File(settingPath);
        // A missing custom path is logged and replaced by the default path rather than stopping
        // here; if the default is also missing, loadProgramSetting then exits.
        if (!setting.exists()) {
            OutputHelper.dualLog(String.format(Constants.ERR_SETTINGS_NOT_FOUND, settingPath));
            settingPath = DEFAULT_PROGRAM_SETTING;
        }
        loadProgramSetting(settingPath);
    }

    public static void loadTestSettings() {
        loadProgramSetting(DEFAULT_PROGRAM_TEST_SETTING);
    }

    private static void loadProgramSetting(String settingPath) {
        File setting = new File(settingPath);
        // A missing settings file exits the process with status 1, while a malformed file exits
        // with -1.
        if (!setting.exists()) {
            OutputHelper.dualLog(String.format(Constants.ERR_SETTINGS_NOT_FOUND, settingPath));
            System.exit(1);
        }

        Program programSettingXML = null;
        try {
            programSettingXML = JacksonUtil.mapper().readValue(setting, Program.class);
        } catch (IOException ex) {
            OutputHelper.dualLog(String.format(Constants.ERR_ILLEGAL_SETTINGS_STRUCTURE, settingPath));
            System.exit(-1);
        }

        // Only reached when parsing succeeded, since both failure branches exit; a later load
        // replaces the earlier settings object for every caller.
        programSettings = new ProgramSettings(programSettingXML);
    }

    /**
     * Returns program settings
     *
     * @return Program setting
     */
    public static ProgramSettings getProgramSettings() {
        if (programSettings == null) {
            throw new IllegalStateException("Cannot fetch the program settings before loading it first!");
        }
        return programSettings;
    }

}
