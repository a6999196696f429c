package cz.dorvivo.clasificator.readers;

import cz.dorvivo.clasificator.args.argevaluation.ConfigurableIOClass;
import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.setting.Settings;
import cz.dorvivo.clasificator.setting.program.IOclass;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.util.FilesCache;
import cz.dorvivo.clasificator.util.HeaderList;
import cz.dorvivo.clasificator.util.OutputHelper;
import cz.dorvivo.clasificator.writers.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

/**
 * Class responsible for reading data for evaluation from database.
 *
 *
 */
public class DBReader implements InputReader, ConfigurableIOClass {
    
    /**
     * The %d is filled with the current time in milliseconds, so two temp files created within the
     * same millisecond would share one name.
     */
    private static final String TEMP_FILE_NAME = "./log/DRGtemp%d.csv";
    
    private boolean isInitialized = false;
    
    /**
     * Configuration specific to this reader
     */
    private IOclass ioClass;
    /**
     * ZipFile containing the PMML input
     */
    private ZipFile pmmlInput;
    /**
     * Connection to the source database
     */
    private Connection connection;
    /**
     * File to store the entries read from the database
     */
    private File tempCsv;
    /**
     * Reader for the temp csv file
     */
    private CsvReader tempCsvReader;
    
    /**
     * Creates new DBReader object using the configuration from
     * ProgrammSettings
     */
    public DBReader() {
        // A PMML archive that cannot be opened ends the whole process here, before any database
        // work starts.
        try {
            pmmlInput = new ZipFile(Settings.getProgramSettings().getDefaultPmmlPath());
        } catch (IOException ex) {
            OutputHelper.dualLog("Error loading default PMML zip file: '" + Settings.getProgramSettings().getDefaultPmmlPath() + "'");
            System.exit(-1);
        }
        
    }
    
    /**
     * The table name is formatted into the SQL text rather than bound, so it comes straight from
     * the IOclass configuration.
     */
    private final String SELECT_ALL_QUERY = "SELECT * FROM %s";
    // the id values are bound as statement parameters
    private final String SELECT_BY_ID_QUERY = "SELECT * FROM %s WHERE id_pripadu LIKE ? OR CAST(run_id AS VARCHAR(50)) LIKE ?";
    
    /**
     * Both placeholders receive the same id, so one value is matched against id_pripadu and, as
     * text, against run_id.
     */
    private String getSelectByCaseIdOrRunIdQuery() {
        return String.format(SELECT_BY_ID_QUERY, ioClass.getDatabaseTargetTable());
    }
    
    private String getSelectAllQuery() {
        return String.format(SELECT_ALL_QUERY, ioClass.getDatabaseTargetTable());
    }
    
    /**
     * Initalize the database Connection and queries the whole target database.
     * All fetched entries fill a temporary csv file, which is then read in
     * batches by this reader.
     *
     */
    @Override
    public void initialize() {
        init(getSelectAllQuery());
    }
    
    /**
     * Initalize the database Connection and queries the target database for
     * entries matching the passed parameter. All fetched entries fill a
     * temporary csv file, which is then read in batches by this reader.
     *
     * @param id Id (id_pripadu OR run_id) of the requested entry
     */
    public void initialize(String id) {
        // The id is passed twice because the query has two placeholders and binding is positional.
        init(getSelectByCaseIdOrRunIdQuery(), id, id);
    }
    
    /**
     * Common initialization actions performed for all target entries
     *
     * @param query The query executed against the target database
     * @param parameters Values bound to the query placeholders in order
     */
    private void init(String query, String... parameters) {
        // Any temp file left by an earlier initialization is deleted before a new query runs, so
        // one reader holds at most one temp file.
        close();
        if (!isConnected()) {
            connection = createNewConnection();
        }
        // JDBC parameter indexes are 1-based, which is why parameter i is bound at i + 1.
        try {
            PreparedStatement prepareStatement = connection.prepareStatement(query);
            for (int i = 0; i < parameters.length; i++) {
                prepareStatement.setString(i + 1, parameters[i]);
            }
            ResultSet dbInput = prepareStatement.executeQuery();
            String defaultCharset = Settings.getProgramSettings().getDefaultCharset();
            tempCsv = createTempCsv();
            // The writer uses a tab separator, matching the tab joining done in listToString.
            CsvWriter writer = new CsvWriter(tempCsv, "\t", defaultCharset);
            writeRowsFromResultSet(dbInput, writer);
            dbInput.close();
            prepareStatement.close();
            
        } catch (SQLException ex) {
            OutputHelper.dualLog(ex.getMessage());
            throw new ShutdownException(Constants.ERR_SQL_READ);
        } finally {
            // The connection is closed whether the query succeeds or fails, so every later init
            // opens a new one through isConnected.
            try {
                connection.close();
            } catch (SQLException ex) {
                Logger.getLogger(DBReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The CsvReader is opened only after the writer has filled the file and the connection is
        // closed.
        tempCsvReader = new CsvReader(tempCsv);
        isInitialized = true;
    }
    
    /**
     * Returns the Zip of PMML input
     *
     * @return Zip of PMML input
     */
    @Override
    public ZipFile readPmmlInput() {
        return pmmlInput;
    }
    
    /**
     * Returns one batch of entries fetched from the target database. The size
     * of the batch is stored in the Settings of this program.
     *
     *
     * @return HeaderList with one batch of entries to be evaluated by the DRG
     * algorithm
     */
    @Override
    public HeaderList readNextEntryBatch() {
        // Reading a batch without prior initialization runs the query over the whole table.
        if (!isInitialized) {
            initialize();
        }
        if (tempCsvReader.hasNextEntryBatch()) {
            return tempCsvReader.readNextEntryBatch();
        } else {
            // Asking for a batch after the data is used up stops the run instead of returning an
            // empty batch.
            throw new ShutdownException(Constants.ERR_READ_NEXT_BATCH_DB);
        }
        
    }
    
    /**
     * Creates file on the system for writing the queried entries into a tab
     * separated .csv file
     *
     * @return New writable file
     */
    private File createTempCsv() {
        File tempFile = null;
        try {
            // With the time 1700000000000, the path becomes ./log/DRGtemp1700000000000.csv; the
            // log directory must already exist for createNewFile to succeed.
            String filePath = String.format(TEMP_FILE_NAME, System.currentTimeMillis());
            OutputHelper.errLog("Creating temporary csv file '" + filePath + "'.");
            tempFile = new File(filePath);
            tempFile.createNewFile();
            
            // The file is registered with FilesCache so it can be found for cleanup, and close
            // releases it again.
            FilesCache.addCreatedFile(tempFile.getPath());
            
            OutputHelper.errLog("Temporary file created at " + tempFile.getPath() + "'.");
            return tempFile;
        } catch (IOException ex) {
            OutputHelper.dualLog(ex.getMessage());
            throw new ShutdownException(Constants.ERR_CREATE_TEMP_CSV);
        }
        
    }
    
    private Connection createNewConnection() {
        String databaseUrl = getTargetDatabaseUrl();
        OutputHelper.errLog("Creating new connection to database '" + databaseUrl + "' for reading.");
        String username = ioClass.getDatabaseUser();
        String password = ioClass.getDatabasePassword();
        // If either credential is missing from the configuration, both are read from standard
        // input, and the configured one is replaced.
        if (username == null || password == null) {
            Scanner scan = new Scanner(System.in);
            OutputHelper.dualLog("Enter username:");
            username = scan.nextLine();
            OutputHelper.dualLog("Enter password:");
            password = scan.nextLine();
        }
        try {
            return DriverManager.getConnection(databaseUrl, username, password);
        } catch (SQLException ex) {
            OutputHelper.dualLog(ex.getMessage());
            throw new ShutdownException(String.format(Constants.ERR_SQL_CONNECTION, databaseUrl));
        }
    }
    
    private List<String> readHeadersFromResultSet(ResultSet resultSet) {
        // On a metadata failure this returns null, which the caller passes to listToString.
        List<String> headerList = null;
        try {
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int columnCount = rsmd.getColumnCount();
            headerList = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
                String name = rsmd.getColumnName(i);
                headerList.add(name);
            }
            
        } catch (SQLException ex) {
            Logger.getLogger(DBReader.class.getName()).log(Level.SEVERE, null, ex);
        }
        return headerList;
    }
    
    private void writeRowsFromResultSet(ResultSet resultSet, CsvWriter writer) {
        try {
            List<String> headersFromResultSet = readHeadersFromResultSet(resultSet);
            String headerRow = listToString(headersFromResultSet);
            ResultSetMetaData rsmd = resultSet.getMetaData();
            int columnCount = rsmd.getColumnCount();
            
            int batchSize = Settings.getProgramSettings().getEvaluationBatchSize();
            List<String> rowColumns = new ArrayList<>();
            List<String> rows = new ArrayList<>();
            rows.add(headerRow);
            
            // The counter starts at 1 so that a batch is flushed after every batchSize data rows;
            // with batchSize 100, writes happen after rows 100, 200 and so on.
            long counter = 1;
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                for (int i = 1; i <= columnCount; i++) {
                    
                    String columnName = metaData.getColumnName(i);
                    String colVal = resultSet.getString(i);
                    // SQL NULL becomes an empty cell so the row keeps its column count.
                    if (colVal == null) {
                        colVal = "";
                    } else if (columnName.equalsIgnoreCase("datum_pri") || columnName.equalsIgnoreCase("datum_pro")) {
                        colVal = colVal.replaceAll("-", "");
                        colVal = colVal.substring(0, 8); // only first 8 hodnoty matter
                    }
                    rowColumns.add(colVal);
                }
                rows.add(listToString(rowColumns));
                rowColumns.clear();
                
                if (counter % batchSize == 0) {
                    writer.writeOutput(rows);
                    rows.clear();
                    // Each written chunk starts with the header row again, so every flushed chunk
                    // carries its own header.
                    rows.add(headerRow);
                }
                counter++;
            }
            // The final write runs even when the last batch was just flushed, and then holds only
            // the header row.
            writer.writeOutput(rows);
            rows.clear();
            
        } catch (SQLException ex) {
            Logger.getLogger(DBReader.class.getName()).log(Level.SEVERE, null, ex);
            throw new ShutdownException(Constants.ERR_SQL_READ);
        }
    }
    
    /**
     * Joins values with tabs and no trailing tab; an empty list gives an empty string.
     */
    private String listToString(List<String> columns) {
        String result = "";
        for (int i = 0; i < columns.size(); i++) {
            String col = columns.get(i);
            result += col;
            if (i != columns.size() - 1) {
                result += "\t";
            }
        }
        return result;
    }
    
    @Override
    public boolean hasNextEntryBatch() {
        // Throws if called before initialization, since tempCsvReader is still null then.
        return tempCsvReader.hasNextEntryBatch();
    }
    
    /**
     * Sets the specific configuration using the passed IOClass from program
     * settings
     *
     * @param config Configuration for DBReader from program settings
     */
    @Override
    public void setIoClass(IOclass config) {
        this.ioClass = config;
    }
    
    /**
     * Returns the target database url
     *
     * @return Target database url
     */
    private String getTargetDatabaseUrl() {
        return ioClass.getDatabaseConnection();
    }
    
    /**
     * Checks if this DBreader is connected to the source database
     *
     * @return True if source databse is connected. False otherwise.
     */
    private boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException ex) {
            Logger.getLogger(DBReader.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        
    }
    
    /**
     * Closes this reader. Includes closing the tempCsvReader. Automatically
     * deletes the tempCsv if it was ever created.
     */
    @Override
    public void close() {
        
        // Nothing was created yet, so there is no file to delete.
        if (tempCsv == null) { // jeste jsme neinicializovali
            return;
        }
        try {
            tempCsvReader.close();
            Files.deleteIfExists(tempCsv.toPath());
            FilesCache.freeRemovedFile(tempCsv.getPath());
        } catch (IOException ex) {
            Logger.getLogger(DBReader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
