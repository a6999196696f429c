package cz.dorvivo.clasificator.util;

import cz.dorvivo.clasificator.setting.program.IOclass;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one {@link InsertQuery} per case into the configured target table,
 * the input columns followed by the output columns.
 */
public class InsertQueryBatch {

    private final IOclass ioClass;
    private final List<InsertQuery> queries = new ArrayList<>();

    public InsertQueryBatch(IOclass ioClass) {
        this.ioClass = ioClass;
    }

    /**
     * Creates the queries of one batch. A case whose output line is empty is
     * inserted with its input columns only.
     *
     * @param originalInput the input batch
     * @param lines the output header followed by one output line per case
     */
    public void createQueries(HeaderList originalInput, List<List<String>> lines) {
        List<List<String>> inputRows = originalInput.getValues();
        // Row 0 of both the input and lines is the header, and input case i pairs with
        // lines.get(i). lines needs at least as many rows as the input.
        List<String> inputHeader = inputRows.get(0);
        List<String> fullHeader = new ArrayList<>(inputHeader);
        fullHeader.addAll(lines.get(0));
        InsertQuery.DatabaseType dbType = getDatabaseType();
        for (int i = 1; i < inputRows.size(); i++) {
            List<String> outputLine = lines.get(i);
            List<String> values = new ArrayList<>(inputRows.get(i));
            values.addAll(outputLine);
            // Each call adds to the list, so queries from earlier calls stay and are filled again.
            InsertQuery query = new InsertQuery(ioClass.getDatabaseTargetTable());
            query.setDbType(dbType);
            // An empty output line keeps the header and the values the same length: for example, 4
            // input columns with no output give 4 headers and 4 values.
            query.setHeaders(outputLine.isEmpty() ? inputHeader : fullHeader);
            query.setValues(values);
            queries.add(query);
        }
    }

    private InsertQuery.DatabaseType getDatabaseType() {
        String url = ioClass.getDatabaseConnection();
        // Only the URL prefix selects the dialect. jdbc:informix-sqli matches the Informix prefix,
        // and any other URL, such as PostgreSQL, gets DEFAULT.
        if (url.startsWith("jdbc:oracle")) {
            return InsertQuery.DatabaseType.ORACLE;
        }
        if (url.startsWith("jdbc:informix")) {
            return InsertQuery.DatabaseType.INFORMIX;
        }
        return InsertQuery.DatabaseType.DEFAULT;
    }

    /**
     * Adds every query to the batch of the statement.
     *
     * @param statement statement to fill
     * @return the filled statement
     * @throws SQLException when a query cannot be added
     */
    public Statement fillStatement(Statement statement) throws SQLException {
        for (InsertQuery query : queries) {
            // Each query is added as one complete SQL text. Nothing is executed until the caller
            // runs the batch.
            statement.addBatch(query.toString());
        }
        return statement;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (InsertQuery query : queries) {
            sb.append(query).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
