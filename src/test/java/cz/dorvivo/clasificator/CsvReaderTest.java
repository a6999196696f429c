/*
 * Checks that the CSV reader splits the input into batches of the configured size, keeps a
 * delimiter inside quotes as part of the value, skips rows with too few columns, and treats the
 * delimiter as literal text.
 */
package cz.dorvivo.clasificator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cz.dorvivo.clasificator.readers.CsvReader;
import cz.dorvivo.clasificator.util.HeaderList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CsvReaderTest {

    @Test
    void readsCasesInBatchesKeepingQuotedDelimitersAndSkippingBrokenRows() throws Exception {
        TestRuns.prepare();
        // Six lines are written: a header with three columns and five cases.
        Path input = Path.of("target/csv-reader-input.txt");
        Files.write(input, List.of(
                "id_pripadu;DG_HLAVNI;POZNAMKA",
                "A1;I21;plain",
                "A2;J18;\"one;two\"",
                "A3;K35",
                "A4;I10;after",
                "A5;J44;last"));

        CsvReader reader = new CsvReader(input.toString(), ";", "UTF-8");
        List<Integer> batchSizes = new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();
        // Reads until the reader reports no further batch, recording each batch's line count and
        // its rows keyed by header name.
        while (reader.hasNextEntryBatch()) {
            HeaderList batch = reader.readNextEntryBatch();
            batchSizes.add(batch.numOfLines());
            rows.addAll(batch.getRows());
        }
        reader.close();

        // batch size 2 in the test settings; A3 has a column too few and is skipped
        assertEquals(List.of(2, 1, 1), batchSizes);
        // With batch size 2, the second batch reads A3 and A4 but keeps only A4, and A5 fills the
        // third batch; this gives the sizes 2, 1, 1.
        assertEquals(List.of("A1", "A2", "A4", "A5"), rows.stream().map(row -> row.get("id_pripadu")).toList());
        // The second kept row is A2, whose quoted one;two stays a single value, without its
        // quotes.
        assertEquals("one;two", rows.get(1).get("POZNAMKA"));
        assertFalse(reader.hasNextEntryBatch());
    }

    @Test
    void delimiterIsTakenAsItIsNotAsARegularExpression() throws Exception {
        TestRuns.prepare();
        Path input = Path.of("target/csv-reader-pipe-input.txt");
        // A pipe means alternation in a regular expression; a regex split on it would break each
        // line into single characters.
        Files.write(input, List.of("id_pripadu|DG_HLAVNI", "A1|I21"));

        CsvReader reader = new CsvReader(input.toString(), "|", "UTF-8");
        Map<String, String> row = reader.readNextEntryBatch().getRows().get(0);
        reader.close();

        assertEquals("A1", row.get("id_pripadu"));
        assertEquals("I21", row.get("DG_HLAVNI"));
    }
}
