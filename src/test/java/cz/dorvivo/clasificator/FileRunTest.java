/*
 * Runs the batch program from the sample CSV file to a CSV output and checks the written rows and
 * the printed counts. It also checks the model cache: it is built on the first run, reused while
 * the zip is unchanged, and rebuilt when the zip's modification time changes.
 */
package cz.dorvivo.clasificator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileRunTest {

    private static final Path OUTPUT = Path.of("target/file-run-output.csv");

    private String classifySampleInput() throws Exception {
        // The input is read and the output written with type csv; the output goes to a fixed file
        // under target.
        return TestRuns.run("-input", "csv", "input/cases.txt", "-output", "csv", OUTPUT.toString());
    }

    @Test
    void writesEachInputRowWithItsResults() throws Exception {
        String printed = classifySampleInput();

        List<String> lines = TestRuns.lines(OUTPUT);
        // A header and seven cases give eight lines, matching the seven input entries printed
        // below.
        assertEquals(8, lines.size());
        assertEquals("id_pripadu\trun_id\tdatum_pri\tdatum_pro\tLOS\tVEKLET\tPOHLAVI\tDG_HLAVNI"
                + "\tDRG\tDRG_KAT\tCHYBA\tverze_g\tskore_zav", lines.get(0));
        assertEquals("P001\t1\t20240102\t20240104\t2\t58\t1\tI21\t05011\t0501\t0\t1.0.0\t0", lines.get(1));
        assertEquals("P002\t1\t20240105\t20240115\t10\t71\t2\tI21\t05012\t0501\t0\t1.0.0\t1", lines.get(2));
        // P006 has a valid diagnosis that no group takes
        assertTrue(lines.get(6).startsWith("P006\t"));
        assertTrue(lines.get(6).endsWith("\tmissing\tmissing\t0\t1.0.0\t0"), lines.get(6));
        // P007 has sex 9, which the model refuses: CHYBA 4
        assertTrue(lines.get(7).startsWith("P007\t"));
        // Counting from zero, column 10 is CHYBA and column 8 is DRG in the header checked above.
        assertEquals("4", lines.get(7).split("\t")[10]);
        assertEquals("missing", lines.get(7).split("\t")[8]);
        assertTrue(printed.contains("Input entries......... 7"), printed);
        assertTrue(printed.contains("Output entries........ 7"), printed);
        // Seven entries with one error leave six valid ones; P006 and P007, whose DRG is missing,
        // are the two without classification.
        assertTrue(printed.contains("Valid entries......... 6"), printed);
        assertTrue(printed.contains("Error entries......... 1"), printed);
        assertTrue(printed.contains("No clasification...... 2"), printed);
    }

    @Test
    void modelIsCachedAndRebuiltWhenTheZipChanges() throws Exception {
        TestRuns.prepare();
        // Deleting the cache forces the first run to build it from the zip.
        Files.deleteIfExists(TestRuns.MODEL_CACHE);

        String first = classifySampleInput();
        List<String> firstLines = TestRuns.lines(OUTPUT);
        assertTrue(first.contains("Missing PMML model file detected"), first);
        // The cache takes the zip's modification time, which the third run uses to tell that the
        // zip changed.
        assertEquals(Files.getLastModifiedTime(TestRuns.MODEL), Files.getLastModifiedTime(TestRuns.MODEL_CACHE));

        String second = classifySampleInput();
        assertFalse(second.contains("Generating new PMML model"), second);
        assertEquals(firstLines, TestRuns.lines(OUTPUT));

        // Moving the zip's time one minute ahead leaves its content alone, so the rebuilt model
        // must give the same rows.
        FileTime changed = FileTime.fromMillis(Files.getLastModifiedTime(TestRuns.MODEL).toMillis() + 60_000);
        Files.setLastModifiedTime(TestRuns.MODEL, changed);
        String third = classifySampleInput();
        assertTrue(third.contains("Changed PMML zip file detected"), third);
        assertEquals(changed, Files.getLastModifiedTime(TestRuns.MODEL_CACHE));
        assertEquals(firstLines, TestRuns.lines(OUTPUT));
    }
}
