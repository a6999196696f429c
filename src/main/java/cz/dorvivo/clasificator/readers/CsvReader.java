/*
 * Reads a CSV file in batches of lines for BaseReader, which splits each batch into columns and
 * takes the very first line as the header. The static block reads the default paths, charset and
 * delimiter from the settings and opens the default PMML zip when the class is first initialized.
 * Every constructor chains to the full one, which resolves the charset, opens the file and calls
 * init. Each getData call returns up to batchSize lines, plus one more on the first call for the
 * header. It then reads one line ahead to set hasNextEntryBatch, and that line opens the next
 * batch. close releases the file.
 */
package cz.dorvivo.clasificator.readers;

import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.setting.ProgramSettings;
import cz.dorvivo.clasificator.setting.Settings;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.util.OutputHelper;
import cz.dorvivo.clasificator.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * Reads contents of CSV file with a BufferedReader.
 *
 * The file is opened on creation and closed in the method
 * ({@link #close() }).
 *
 * The reader can be constructed without any input arguments, in such
 * case the input directed to the constructor is taken from the application
 * settings file (DEFAULT_INPUT_FILEPATH, DEFAULT_CHARSET, DEFAULT_DELIMITER,
 * DEFAULT_PMML_INPUT).
 *
 *
 */
public class CsvReader extends BaseReader {

    private static String DEFAULT_CHARSET;
    private static String DEFAULT_DELIMITER;
    private static String DEFAULT_INPUT_FILEPATH;
    private static String DEFAULT_PMML_INPUT_FILEPATH;

    private static File DEFAULT_INPUT;
    private static ZipFile DEFAULT_PMML_INPUT;
    /**
     * Static, so each constructor overwrites the charset shared by all instances.
     */
    private static Charset CHARSET;

    private final int batchSize;
    private boolean hasNextBatch = true;
    private boolean isFirstBatch = true;

    private BufferedReader reader;

    public CsvReader(File input, ZipFile pmmlInput, String delimiter, String charset) {
        super(pmmlInput, delimiter);
        // The batch size is taken from the settings once, per instance.
        this.batchSize = Settings.getProgramSettings().getEvaluationBatchSize();

        try {
            CHARSET = Charset.forName(charset);
        } catch (UnsupportedCharsetException ex) {
            OutputHelper.dualLog(String.format(Constants.ERR_UNSUPPORTED_CHARSET_NAME, charset, DEFAULT_CHARSET));
            // Falls back to the default charset named in the settings.
            CHARSET = Charset.forName(DEFAULT_CHARSET);
        }

        try {
            // The file stays open until close; an open failure ends the process with status 500.
            reader = Files.newBufferedReader(input.toPath(), CHARSET);
        } catch (IOException ex) {
            OutputHelper.dualLog("Error occured while opening the file " + input.getPath() + ".");
            OutputHelper.dualLog(ex.getMessage());
            System.exit(500);
        }

        // Creates the header map and column lists that readSource fills.
        init();
    }

    public CsvReader(File input, String delimiter, String charset) {
        this(input, DEFAULT_PMML_INPUT, delimiter, charset);
    }

    public CsvReader(File source) {
        this(source, DEFAULT_DELIMITER, DEFAULT_CHARSET);
    }

    public CsvReader(File input, ZipFile pmmlInput) {
        this(input, pmmlInput, DEFAULT_DELIMITER, DEFAULT_CHARSET);
    }

    public CsvReader(String input, String delimiter, String charset) {
        this(new File(input), DEFAULT_PMML_INPUT, delimiter, charset);
    }

    public CsvReader(String input, String delimiter) {
        this(new File(input), DEFAULT_PMML_INPUT, delimiter, DEFAULT_CHARSET);
    }

    public CsvReader(String input) {
        this(new File(input), DEFAULT_PMML_INPUT, DEFAULT_DELIMITER, DEFAULT_CHARSET);
    }

    public CsvReader() {
        // Uses the file path from the settings.
        this(DEFAULT_INPUT, DEFAULT_DELIMITER, DEFAULT_CHARSET);
    }

    private static void loadDefaults() {

        ProgramSettings programSettings = Settings.getProgramSettings();

        DEFAULT_INPUT_FILEPATH = programSettings.getDefaultInputPath();
        DEFAULT_PMML_INPUT_FILEPATH = programSettings.getDefaultPmmlPath();
        DEFAULT_CHARSET = programSettings.getDefaultCharset();
        DEFAULT_DELIMITER = StringUtil.unescapeJavaString(programSettings.getDefaultDelimiter());

        DEFAULT_INPUT = new File(DEFAULT_INPUT_FILEPATH);

        try {
            DEFAULT_PMML_INPUT = new ZipFile(DEFAULT_PMML_INPUT_FILEPATH);
        } catch (IOException ex) {
            OutputHelper.dualLog("Error loading default PMML zip file: '" + DEFAULT_PMML_INPUT_FILEPATH + "'");
            // Without the default PMML zip the class cannot initialize, so the process exits with
            // -1.
            System.exit(-1);
        }

    }

    static {
        loadDefaults();
    }

    /**
     * Starts at -1 so the header line cancels out: a header plus 3 rows gives 4 - 1 = 3.
     */
    private long totalEntries = -1;
    /**
     * The line read past the end of the last batch, held for the next one.
     */
    private String readAhead = null;

    @Override
    protected List<String> getData() {
        List<String> result = new ArrayList<>();

        // With batchSize 100, the first batch takes 101 lines (header plus 100 rows), and later
        // batches take 100.
        int size = isFirstBatch ? batchSize + 1 : batchSize;

        for (int i = 0; i < size; i++) {
            String line = null;

            if (readAhead != null) {
                // The held line fills the first slot and counts toward the batch size.
                result.add(readAhead);
                readAhead = null;
            } else {
                try {
                    line = reader.readLine();
                } catch (IOException ex) {
                    OutputHelper.dualLog("Error occured while reading the file.");
                    OutputHelper.dualLog(ex.getMessage());
                    throw new ShutdownException(Constants.ERR_FILE_READ);
                }

                if (line == null) {
                    // End of file ends the batch early.
                    break;
                }

                result.add(line);
            }
        }

        totalEntries += result.size();

        isFirstBatch = false;
        try {
            // Reading one line ahead means a file with exactly batchSize rows reports no further
            // batch instead of yielding an empty one.
            readAhead = reader.readLine();
            hasNextBatch = readAhead != null;
        } catch (IOException ex) {
            Logger.getLogger(CsvReader.class.getName()).log(Level.SEVERE, null, ex);
            throw new ShutdownException(Constants.ERR_FILE_READ);
        }

        return result;
    }

    @Override
    public boolean hasNextEntryBatch() {
        return this.hasNextBatch;
    }

    @Override
    public void close() {
        try {
            // A failure on close is logged and not rethrown.
            reader.close();
        } catch (IOException ex) {
            Logger.getLogger(CsvReader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
