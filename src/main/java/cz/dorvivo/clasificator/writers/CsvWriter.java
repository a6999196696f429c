/*
 * Appends text rows to a file in a chosen charset, with the default path, delimiter and charset
 * read from the program settings once, when the class loads. Only the first successful write after
 * construction or clear keeps the first row, which is treated as a header. Later writes drop that
 * row, and clear deletes the file so the next write starts over.
 */
package cz.dorvivo.clasificator.writers;

import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.setting.ProgramSettings;
import cz.dorvivo.clasificator.setting.Settings;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.util.OutputHelper;
import cz.dorvivo.clasificator.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CsvWriter extends BaseWriter {
    private static String DEFAULT_CHARSET;
    private static String DEFAULT_DELIMITER;
    private static String DEFAULT_OUTPUT_FILEPATH;
    private static File DEFAULT_OUTPUT;
    static {
        loadDefaults();
        DEFAULT_OUTPUT = new File(DEFAULT_OUTPUT_FILEPATH);
    }
    
    private File target;
    private Charset charset;
    /**
     * Becomes true only once a write has succeeded on the current file; a failed write leaves it
     * unchanged, so the next call still writes its header row.
     */
    private boolean alreadyWrittenTo = false;
    
    public CsvWriter(File target, String delimiter, String charset) {
        super(delimiter);
        this.target = target;
        this.charset = Charset.forName(charset);
    }
    
    public CsvWriter(String filePath, String delimiter, String charset) {
        this(new File(filePath), delimiter, charset);
    }
    
    public CsvWriter(String filePath, String delimiter) {
        this(new File(filePath), delimiter, DEFAULT_CHARSET);
    }
    
    public CsvWriter(String filePath) {
        this(new File(filePath), DEFAULT_DELIMITER, DEFAULT_CHARSET);
    }
    
    public CsvWriter() {
        this(DEFAULT_OUTPUT, DEFAULT_DELIMITER, DEFAULT_CHARSET);
    }
    
    private static void loadDefaults() {
        final ProgramSettings programSettings = Settings.getProgramSettings();
        DEFAULT_CHARSET = programSettings.getDefaultCharset();
        DEFAULT_DELIMITER = StringUtil.unescapeJavaString(programSettings.getDefaultDelimiter());
        DEFAULT_OUTPUT_FILEPATH = programSettings.getDefaultOutputPath();
    }
    
    /**
     * From the second call on, the caller's list must be mutable and hold at least one element,
     * since its first entry is removed in place. Example: a first call with [h, a] writes h and a,
     * each followed by the line separator; a second call with [h, b] then appends only b.
     */
    @Override
    public void writeOutput(List<String> lines) {
        if (alreadyWrittenTo) {
            lines.remove(0); // the header row was already written by an earlier call
        }
        StringBuilder sb = new StringBuilder();
        lines.stream().forEach((value) -> {
            sb.append(value)
                .append(System.lineSeparator());
        });
        // CREATE with APPEND makes the file if it is missing and otherwise adds to its end, so
        // earlier output stays until clear deletes it.
        try {
            Files.write(
                    target.toPath(),
                    sb.toString().getBytes(charset),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND
            );
            alreadyWrittenTo = true;
        } catch (IOException ex) {
            Logger.getLogger(CsvWriter.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @Override
    public void clear() {
        try {
            Files.deleteIfExists(target.toPath());
            alreadyWrittenTo = false;
        } catch (IOException ex) {
            OutputHelper.dualLog(ex.getMessage());
            throw new ShutdownException(Constants.ERR_CLEAR_CSV);
        }
    }
    
    @Override
    public void close() {
        // nothing to do here
    }
}
