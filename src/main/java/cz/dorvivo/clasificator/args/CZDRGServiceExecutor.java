/*
 * Runs case classification as an HTTP service. The constructor loads settings and then registers
 * the database drivers, because the driver list comes from those settings. execute takes an
 * optional port from args[1] and starts a thread that runs run(), which binds an HttpServer on
 * that port with one handler for every path. The handler is built once, so its database reader,
 * writer and classifier (with its PMML already processed) are shared by all requests. Each request
 * body's first line is a case id: the reader is initialized with it and an evaluation is run,
 * answering 200 on success or 404 on ShutdownException.
 */
package cz.dorvivo.clasificator.args;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cz.dorvivo.clasificator.CZDRGClasificatorService;
import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.readers.DBReader;
import cz.dorvivo.clasificator.readers.InputReader;
import cz.dorvivo.clasificator.setting.Settings;
import cz.dorvivo.clasificator.writers.DBWriter;
import cz.dorvivo.clasificator.writers.OutputWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import static cz.dorvivo.clasificator.util.OutputHelper.dualLog;

/**
 * Runs the classification as an http service. Each request body carries the
 * id of the case to evaluate, which is read from and written to the database.
 *
 *
 */
public class CZDRGServiceExecutor implements ProgramExecutor, Runnable {

    /**
     * Port used by the http service when no valid port is passed.
     */
    private static final int DEFAULT_PORT = 8888;
    /**
     * Written by execute before the server thread starts and read by run; Thread.start orders the
     * write before the read.
     */
    private int serverPort = DEFAULT_PORT;

    /**
     * Fifty NUL characters each replaced by "-", giving a 50-dash separator line for the log.
     */
    public static final String DASHES = new String(new char[50]).replace("\0", "-");

    public CZDRGServiceExecutor() {
        Settings.loadSettings();
        registerDatabaseDrivers();
    }

    /**
     * Class.forName loads each configured driver class so it can register itself with JDBC; the
     * first missing class ends the process with status 500.
     */
    private void registerDatabaseDrivers() {
        try {
            List<String> databaseDrivers = Settings.getProgramSettings().getDatabaseDrivers();
            for (String databaseDriver : databaseDrivers) {
                Class.forName(databaseDriver);
            }
        } catch (ClassNotFoundException ex) {
            dualLog("Failed to load database driver.");
            dualLog(ex.getMessage());
            System.exit(500);
        }
    }

    @Override
    public void stopExecution(String message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void execute(String[] args) {

        /**
         * If a second argument is passed to application it is assumed that this
         * is a port on which the http service
         * will run. If it can be parsed to a number it replaces the default
         * port, otherwise the default port is kept.
         */
        if (args.length > 1) {
            // Only args[1] is read, for example "9090" becomes the port, while "abc" is logged and
            // 8888 stays.
            try {
                serverPort = Integer.parseInt(args[1]);
                dualLog("Received port: " + serverPort);
            } catch (NumberFormatException ex) {
                dualLog("Invalid port: '" + args[1] + "', falling back to default port " + serverPort);
            }
        }

        dualLog("Starting http handler on port " + serverPort);
        // execute returns at once; binding and serving happen on the new thread.
        new Thread(this).start();

    }

    @Override
    public void setWriter(OutputWriter writer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setReader(InputReader reader) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void run() {
        try {
            dualLog("Creating new http service on port " + serverPort + ".");
            // A backlog of 0 asks for the system default queue length.
            HttpServer server = HttpServer.create(new InetSocketAddress(serverPort), 0);
            // The root context matches every path, and the handler never checks the request
            // method, so any method reaches it.
            server.createContext("/", new PostRequestHandler());
            // A null executor makes the server use its default, which handles exchanges on the
            // server's own thread, so requests run one at a time over the shared reader and
            // writer.
            server.setExecutor(null);
            server.start();

            dualLog("Http service started on port " + serverPort + ".");
        } catch (BindException ex) {
            // BindException is an IOException, so it must be caught first; the thread then ends
            // with no server while the process goes on.
            dualLog("Port " + serverPort + " is already in use. Closing http server instance.");
        } catch (IOException ex) {
            Logger.getLogger(CZDRGServiceExecutor.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Handles one case id per request against the database reader and writer it builds at
     * construction.
     */
    private static class PostRequestHandler implements HttpHandler {

        private final DBReader dbReader;
        private final DBWriter dbWriter;
        private final CZDRGClasificatorService clasificator;

        public PostRequestHandler() {
            this.dbReader = new DBReader();
            // The settings entries for ("input", "database") and ("output", "database") configure
            // the reader and writer.
            this.dbReader.setIoClass(Settings.getProgramSettings().getIOclass("input", "database"));

            this.dbWriter = new DBWriter();
            this.dbWriter.setIoClass(Settings.getProgramSettings().getIOclass("output", "database"));
            this.dbWriter.setIsService(true);

            this.clasificator = new CZDRGClasificatorService();
            // The PMML model is processed once here, not per request.
            clasificator.processPMML(dbReader);
        }

        @Override
        public void handle(HttpExchange t) throws IOException {
            dualLog(DASHES);
            dualLog("Received " + t.getRequestMethod() + " reguest on " + t.getLocalAddress() + t.getRequestURI());

            Headers reqHeaders = t.getRequestHeaders();
            for (Map.Entry<String, List<String>> entry : reqHeaders.entrySet()) {
                dualLog("Request: " + entry.getKey() + " : " + entry.getValue());
            }

            dualLog("Request:");

            BufferedReader reader
                    = new BufferedReader(new InputStreamReader(t.getRequestBody()));
            // Only the first body line is used; an empty body yields null, which is passed on as
            // the case id.
            String caseId = reader.readLine();
            dualLog("Request: " + caseId);
            dualLog(DASHES);

            dualLog("Processing id '" + caseId + "'");

            reader.close();

            try {
                // The reader is initialized with the id before the classifier gets the id and
                // starts evaluating.
                dbReader.initialize(caseId);
                clasificator.setCurentCaseId(caseId);
                clasificator.startEvaluation(dbReader, dbWriter);

                // A length of -1 sends the status with no response body.
                t.sendResponseHeaders(200, -1);
            } catch (ShutdownException ex) {
                dualLog("Evaluation failed: " + ex.getMessage());
                t.sendResponseHeaders(404, -1);
            }

        }

    }
}
