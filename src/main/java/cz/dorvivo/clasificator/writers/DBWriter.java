/*
 * Inserts rows into a database table over JDBC, using the connection URL, target table and
 * optional credentials from the IOclass given to setIoClass, which therefore must be called first.
 * writeOutput opens a connection when none is held and closes it when done; clear does the same
 * unless the writer is marked as a service. Credentials, once found, are kept in fields and reused
 * for later connections. Outside service mode, clear truncates the target table.
 */
package cz.dorvivo.clasificator.writers;

import cz.dorvivo.clasificator.args.argevaluation.ConfigurableIOClass;
import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.setting.program.IOclass;
import cz.dorvivo.clasificator.util.Constants;
import cz.dorvivo.clasificator.util.HeaderList;
import cz.dorvivo.clasificator.util.InsertQueryBatch;
import cz.dorvivo.clasificator.util.OutputHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Scanner;

public class DBWriter implements OutputWriter, ConfigurableIOClass {
    /**
     * When true, clear only opens a connection and leaves the table contents untouched.
     */
    private boolean isService = false;
    private IOclass ioClass;
    private String username;
    private String password;
    private Connection connection;
    
    /**
     * InsertQueryBatch turns the headers and rows into insert statements that run as one JDBC
     * batch. Any SQLException logs the whole batch and the driver message, closes the connection
     * and stops the program with a ShutdownException.
     */
    @Override
    public void writeOutput(HeaderList originalInput, List<List<String>> lines) {
        if (!isConnected()) {
            connection = createNewConnection();
        }
        
        InsertQueryBatch insertQueryBatch = new InsertQueryBatch(ioClass);
        try {
            // Runs before every batch, because a connection closed after an earlier write does not
            // carry its session settings over to the new one.
            prepareForSpecificDbVendors(connection);
            insertQueryBatch.createQueries(originalInput, lines);

            Statement filledStatement = insertQueryBatch.fillStatement(connection.createStatement());
            filledStatement.executeBatch();
            filledStatement.close();
            
            disconnect();
        } catch (SQLException ex) {
            OutputHelper.errLog("Insert batch was:");
            OutputHelper.errLog(insertQueryBatch.toString());
            OutputHelper.errLog(ex.getMessage());
            disconnect();
            throw new ShutdownException(Constants.ERR_SQL_WRITE);
        }
    }

    /**
     * Unimplemented method for the classes of this interface extending BaseWriter.
     * @param lines ignored
     */
    @Override
    @Deprecated
    public void writeOutput(List<String> lines) {
        throw new UnsupportedOperationException("Not supported.");
    }
    
    /**
     * Credentials come from fields filled by an earlier call, else from the config when it has
     * both user and password, else from two lines typed on standard input. Whatever is chosen is
     * stored, so later connections do not ask again.
     */
    private Connection createNewConnection() {
        var databaseUrl = getTargetDatabaseUrl();
        OutputHelper.errLog("Creating new connection to database " + databaseUrl + " for writing.");
        if (username != null && password != null) {
            return connect(databaseUrl);
        }

        if (hasDBCredentialsInConfig()) {
            username = ioClass.getDatabaseUser();
            password = ioClass.getDatabasePassword();
        }
        else {
            var scan = new Scanner(System.in);
            OutputHelper.dualLog("Enter username:");
            username = scan.nextLine();
            OutputHelper.dualLog("Enter password:");
            password = scan.nextLine();
        }
        
        return connect(databaseUrl);
    }
    
    private void prepareForSpecificDbVendors(Connection conn) throws SQLException {
        if (ioClass.getDatabaseConnection().contains("jdbc:oracle:thin:@")) { // make the dot the decimal separator for Oracle sessions
            PreparedStatement prepareStatement = conn.prepareStatement("ALTER SESSION SET NLS_NUMERIC_CHARACTERS = '.,'");
            prepareStatement.execute();
            prepareStatement.close();
        }   
    }
    
    /**
     * A null config prints a hint and ends the JVM through System.exit(-1) instead of throwing.
     */
    @Override
    public void setIoClass(IOclass config) {
        if (config == null) {
            OutputHelper.dualLog("No database configuration set for this class. Add <databaseConnection> setting into the related <IOclass> setting first!");
            System.exit(-1);
        }
        ioClass = config;
    }
    
    /**
     * A connection is opened even in service mode, and there it stays open for the next
     * writeOutput to reuse. Otherwise the finally block closes it whether the truncate succeeds or
     * fails.
     */
    @Override
    public void clear() {
        if (!isConnected()) {
            connection = createNewConnection();
        }

        if (!isService) {
            try {
                PreparedStatement prepareStatement = connection.prepareStatement("TRUNCATE TABLE " + getTargetTable());
                prepareStatement.executeUpdate();
                prepareStatement.close();
            } catch (SQLException ex) {
                OutputHelper.dualLog(ex.getMessage());
                throw new ShutdownException(Constants.ERR_SQL_CLEAR);
            } finally {
                disconnect();
            }
        }
    }
    
    @Override
    public void close() {
        disconnect(); // all the should be done was already done after each writeOutput() call
    }
    
    /**
     * Auto-commit is turned on, so no explicit commit is issued after the batch. A failed connect
     * puts the URL into the ShutdownException message.
     */
    private Connection connect(String databaseUrl) {
        try {
            Connection connection = DriverManager.getConnection(databaseUrl, username, password);
            connection.setAutoCommit(true);
            return connection;
        } catch (SQLException ex) {
            OutputHelper.dualLog(ex.getMessage());
            throw new ShutdownException(String.format(Constants.ERR_SQL_CONNECTION, databaseUrl));
        }
    }
    
    /**
     * Does nothing without an open connection, so repeat calls have no effect; if closing fails,
     * the field keeps the old connection and a ShutdownException is thrown.
     */
    private void disconnect() {
        if (connection == null) return;
        
        try {
            connection.close();
            connection = null;
        } catch (SQLException ex) {
            OutputHelper.dualLog(ex.getMessage());
            throw new ShutdownException(Constants.ERR_SQL_DISCONNECT);
        }
    }
    
    private String getTargetDatabaseUrl() {
        return ioClass.getDatabaseConnection();
    }
    
    private String getTargetTable() {
        return ioClass.getDatabaseTargetTable();
    }
    
    private boolean isConnected() {
        return connection != null;
    }
    
    private boolean hasDBCredentialsInConfig() {
        return ioClass.getDatabaseUser() != null && ioClass.getDatabasePassword() != null;
    }
    
    public boolean isService() {
        return isService;
    }
    
    public void setIsService(boolean isService) {
        this.isService = isService;
    }
}
