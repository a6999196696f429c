/*
 * Runs the database reader and writer, and the http service, against a PostgreSQL database. Each
 * test starts with two cases in the input table and one earlier row in the output table, then
 * reads the output table back as pipe-joined text. The batch run from database to database must
 * leave only the classified cases, while the service adds its results beside the earlier row. The
 * connection comes from the test settings' IO class for database output.
 */
package cz.dorvivo.clasificator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.dorvivo.clasificator.args.CZDRGServiceExecutor;
import cz.dorvivo.clasificator.setting.Settings;
import cz.dorvivo.clasificator.setting.program.IOclass;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The database jobs against the PostgreSQL server and tables that .ci/run
 * sets up (sql/postgresql.sql).
 */
class DatabaseJobsTest {

    /**
     * Dates are bound as text and cast to date in SQL, so addCase can pass null for a missing
     * discharge date.
     */
    private static final String INSERT_CASE = "INSERT INTO drg_vstup (id_pripadu, run_id, datum_pri, datum_pro, los, veklet, pohlavi, dg_hlavni)"
            + " VALUES (?, ?, ?::date, ?::date, ?, ?, ?, ?)";

    private static Connection connect() throws Exception {
        // The output database IO class supplies the connection used both to fill the input table
        // and to read the output table.
        IOclass database = Settings.getProgramSettings().getIOclass("output", "database");
        return DriverManager.getConnection(database.getDatabaseConnection(), database.getDatabaseUser(), database.getDatabasePassword());
    }

    @BeforeEach
    void fillInputTable() throws Exception {
        TestRuns.prepare();
        Files.createDirectories(Path.of("log"));
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Both tables are emptied so that each test starts from the same rows.
            statement.execute("TRUNCATE drg_vstup");
            statement.execute("TRUNCATE drg_vystup");
            // OLD stands for a result of an earlier run; the service test expects it kept and the
            // batch test expects it gone.
            try (PreparedStatement earlier = connection.prepareStatement("INSERT INTO drg_vystup (id_pripadu) VALUES (?)")) {
                earlier.setString(1, "OLD");
                earlier.executeUpdate();
            }
            addCase(connection, "P001", 1, "2024-01-02", "2024-01-04", 2, 58, "I21");
            // The quote in K'02 must survive the generated SQL, and its null discharge date must
            // come back as null.
            addCase(connection, "K'02", 2, "2024-03-01", null, 10, 71, "I21");
        }
    }

    private static void addCase(Connection connection, String id, int runId, String admitted, String discharged, int los, int age, String diagnosis) throws Exception {
        try (PreparedStatement insert = connection.prepareStatement(INSERT_CASE)) {
            insert.setString(1, id);
            insert.setInt(2, runId);
            insert.setString(3, admitted);
            insert.setString(4, discharged);
            insert.setInt(5, los);
            insert.setInt(6, age);
            insert.setString(7, "1");
            insert.setString(8, diagnosis);
            insert.executeUpdate();
        }
    }

    private static List<String> outputRows() throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(); Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT id_pripadu, datum_pri, datum_pro, drg, chyba FROM drg_vystup ORDER BY id_pripadu")) {
            while (result.next()) {
                // Columns are joined with a pipe and nulls print as null; for example, the earlier
                // row reads OLD|null|null|null|null.
                rows.add(result.getString(1) + "|" + result.getString(2) + "|" + result.getString(3) + "|" + result.getString(4) + "|" + result.getString(5));
            }
        }
        return rows;
    }

    @Test
    void databaseToDatabaseReplacesTheOutputTable() throws Exception {
        TestRuns.run("-input", "database", "-output", "database");

        assertEquals(List.of("K'02|2024-03-01|null|05012|0", "P001|2024-01-02|2024-01-04|05011|0"), outputRows());
    }

    @Test
    void serviceClassifiesTheRequestedCaseAndAnswers404ForAnUnknownOne() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed before the service binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // execute returns while the service keeps listening, which is why post retries until it
        // can connect.
        new CZDRGServiceExecutor().execute(new String[]{"-service", String.valueOf(port)});

        assertEquals(200, post(port, "K'02"));
        // NOPE matches no case, so the run reads zero lines and the service is expected to answer
        // 404.
        assertEquals(404, post(port, "NOPE"));
        // The 404 does not stop the service: a later request is still answered.
        assertEquals(200, post(port, "1"));
        // The earlier OLD row survives the service runs, unlike in the batch run above.
        assertEquals(List.of("K'02|2024-03-01|null|05012|0", "OLD|null|null|null|null", "P001|2024-01-02|2024-01-04|05011|0"), outputRows());
    }

    /** Posts the case id, waiting for the service to start listening. */
    private static int post(int port, String caseId) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .POST(HttpRequest.BodyPublishers.ofString(caseId)).build();
        // Only ConnectException is retried, every 200 ms, for at most 101 attempts (about 20
        // seconds of sleeping) before it is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            } catch (ConnectException ex) {
                if (attempt == 100) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }
}
