/*
 * Renders one row as SQL INSERT statement text. toString combines the target table, a
 * parenthesised comma-separated header list and a parenthesised value list. setHeaders must run
 * before the values are rendered, because it also records which positions are date columns;
 * setValues and an optional setDbType supply the rest. Depending on its content and position, each
 * value is emitted as a date expression, a bare number, a quoted string or null.
 */
package cz.dorvivo.clasificator.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InsertQuery {

    /**
     * Each template receives the value through String.format; INFORMIX doubles its percent signs
     * so that the formatted result reads '%Y%m%d'.
     */
    public enum DatabaseType{
        ORACLE("TO_DATE('%s','yyyymmdd')"),
        INFORMIX("TO_DATE('%s','%%Y%%m%%d')"),
        DEFAULT("'%s'");

        private String dateFormat;

        DatabaseType(String dateFormat) {
            this.dateFormat = dateFormat;
        }

        public String getDateFormat() {
            return dateFormat;
        }
    }

    private static String INSERT = "INSERT INTO %s %s VALUES %s";

    private Headers headers;
    private Values values;

    private String targetTable;
    private Set<Integer> dateColumns;
    private DatabaseType dbType = DatabaseType.DEFAULT;

    InsertQuery(String targetTable) {
        this.targetTable = targetTable;
    }

    void setValues(List<String> row) {
        values = new Values(row);
    }

    void setHeaders(List<String> headers) {
        this.headers = new Headers(headers);
        setDateColumns(headers);
    }

    /**
     * Positions whose header is datum_pri or datum_pro, ignoring case, are rendered through the
     * database date template instead of as numbers or strings.
     */
    private void setDateColumns(List<String> headers) {
        dateColumns = new HashSet<>();
        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            if(header.equalsIgnoreCase("datum_pri")) dateColumns.add(i);
            if(header.equalsIgnoreCase("datum_pro")) dateColumns.add(i);
        }
    }

    private boolean isNumeric(String text) {
        // Accepts zero, zero with a fraction, or an optionally negative number without leading
        // zeros, e.g. 12, -3, 0.5, 12.50; values such as 01, -0.5 or 1e5 are quoted as text
        // instead.
        return text.matches("(0(\\.\\d+)?$)|-?[1-9]\\d*(\\.\\d+)?$");
    }

    // Doubles every quotation mark inside the value so it cannot end the SQL literal early
    private String escapeQuotes(String value, String quotation) {
        if (quotation == null || quotation.isEmpty()) return value;
        return value.replace(quotation, quotation + quotation);
    }

    public String arrayToValuesString(List<?> array, String quotation) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            Object obj = array.get(i);
            // Null or empty values become the unquoted SQL keyword null, because appending a null
            // Object writes the text null.
            if (obj != null && !obj.equals("")) {
                // Date values are always escaped with a single quote, whatever quotation is
                // passed, to match the quotes inside the date templates.
                if(dateColumns.contains(i)) sb.append(String.format(dbType.getDateFormat(), escapeQuotes(obj.toString(), "'")));
                else if(isNumeric(obj.toString())) sb.append(obj.toString());
                else {
                    sb.append(quotation);
                    // For example, it's becomes 'it''s'.
                    sb.append(escapeQuotes(obj.toString(), quotation));
                    sb.append(quotation);
                }
            } else sb.append((Object) null);

            if (i < array.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    private String arrayToValues(List<?> array, String quotation) {
        StringBuilder sb = new StringBuilder("(");
        sb.append(arrayToValuesString(array, quotation));
        sb.append(")");
        return sb.toString();
    }

    void setDbType(DatabaseType dbType) {
        this.dbType = dbType;
    }

    @Override
    public String toString() {
        return String.format(
                INSERT,
                targetTable,
                headers,
                values
        );
    }

    /**
     * Header names are joined as they are, without quoting or escaping.
     */
    private String arrayToString(List<?> array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            Object obj = array.get(i);
            sb.append(obj.toString());
            if (i < array.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    private class Headers {
        List<String> headers;

        public Headers(List<String> headers) {
            this.headers = headers;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("(");
            sb.append(arrayToString(headers));
            sb.append(")");
            return sb.toString();
        }
    }

    private class Values {
        List<String> rowValues;

        public Values() {
            rowValues = new ArrayList<>();
        }

        public Values(List<String> valuesList) {
            rowValues = valuesList;
        }

        @Override
        public String toString() {
            return arrayToValues(rowValues, "'");
        }
    }
}
