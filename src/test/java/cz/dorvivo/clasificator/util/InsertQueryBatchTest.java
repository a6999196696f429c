/*
 * Builds insert statements from a two-case input batch and checks their text. It checks how values
 * are quoted, turned from empty to null or left as numbers, and how dates are written for the
 * database type chosen by the connection URL.
 */
package cz.dorvivo.clasificator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.dorvivo.clasificator.setting.program.IOclass;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class InsertQueryBatchTest {

    private static final HeaderList INPUT = new HeaderList(new HeaderListReader() {
        @Override
        public Map<String, Integer> getHeadersWithIndexes() {
            // Headers map to column indexes, and each inner list below holds one column for both
            // cases; for example, A'1 and B2 are the two id_pripadu values.
            return Map.of("id_pripadu", 0, "datum_pri", 1, "los", 2, "poznamka", 3);
        }

        @Override
        public List<List<String>> getColumnLists() {
            return List.of(List.of("A'1", "B2"), List.of("20240102", ""), List.of("12", "0.5"), List.of("", "012"));
        }

        @Override
        public int getNumberOfLines() {
            return 2;
        }
    });

    private static String[] queries(String connection) {
        IOclass ioClass = new IOclass();
        ioClass.setDatabaseConnection(connection);
        ioClass.setDatabaseTargetTable("drg_vystup");
        InsertQueryBatch batch = new InsertQueryBatch(ioClass);
        // the second case was skipped by the model and has an empty output line
        batch.createQueries(INPUT, List.of(List.of("DRG", "CHYBA"), List.of("05011", "0"), List.of()));
        // Each query is followed by a line separator, so the split gives one query per element.
        return batch.toString().split(System.lineSeparator());
    }

    @Test
    void quotesTextLeavesNumbersAndWritesEmptyAsNull() {
        String[] queries = queries("jdbc:postgresql://localhost:5432/czdrg");
        assertEquals(2, queries.length);
        // The quote in A'1 is doubled and the empty note becomes null; 12 and 0 stay unquoted,
        // while 05011 is quoted.
        assertEquals("INSERT INTO drg_vystup (id_pripadu,datum_pri,los,poznamka,DRG,CHYBA) "
                + "VALUES ('A''1','20240102',12,null,'05011',0)", queries[0]);
        // B2's query has only the four input columns; its empty date becomes null, 0.5 stays a
        // number and 012 is quoted.
        assertEquals("INSERT INTO drg_vystup (id_pripadu,datum_pri,los,poznamka) "
                + "VALUES ('B2',null,0.5,'012')", queries[1]);
    }

    @Test
    void datesTakeTheFormatOfTheDatabase() {
        // Only datum_pri is written as a date: Oracle and Informix URLs wrap it in TO_DATE with
        // their own format, while the PostgreSQL URL above gives a plain quoted string.
        assertEquals("INSERT INTO drg_vystup (id_pripadu,datum_pri,los,poznamka,DRG,CHYBA) "
                + "VALUES ('A''1',TO_DATE('20240102','yyyymmdd'),12,null,'05011',0)",
                queries("jdbc:oracle:thin:@localhost:1521:xe")[0]);
        assertEquals("INSERT INTO drg_vystup (id_pripadu,datum_pri,los,poznamka,DRG,CHYBA) "
                + "VALUES ('A''1',TO_DATE('20240102','%Y%m%d'),12,null,'05011',0)",
                queries("jdbc:informix-sqli://localhost:9088/czdrg")[0]);
    }
}
