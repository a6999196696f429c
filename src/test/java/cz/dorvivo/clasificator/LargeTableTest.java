/*
 * Classifies the sample cases with variants of the sample model, each zipped into its own folder
 * with no cache beside it. The variants are a diagnosis table enlarged past the large-table
 * estimate, a model in a folder with a dot in its name, a model without its transformation
 * dictionary, and a large table whose map is wrapped in a function call. The first must match the
 * small model's output and the last must stop the run.
 */
package cz.dorvivo.clasificator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.readers.CsvReader;
import cz.dorvivo.clasificator.writers.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class LargeTableTest {

    private static final String INDENT = "                        ";

    private static String sampleXml() throws IOException {
        try (ZipFile sample = new ZipFile("input/drg.zip")) {
            // The first entry of the sample zip is taken as the model XML.
            return new String(sample.getInputStream(sample.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The sample model with filler rows before the diagnosis table, past the 10000 row estimate. */
    private static String largeXml() throws IOException {
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 25_000; i++) {
            // The filler diagnoses Q00 to Q99 repeat 250 times each, all with mdc 99, for 25,000
            // rows in all.
            filler.append(INDENT).append(String.format("<row><content><dg>Q%02d</dg><mdc>99</mdc></content></row>%n", i % 100));
        }
        // The rows are inserted after every InlineTable opening tag followed by a newline.
        return sampleXml().replace("<InlineTable>\n", "<InlineTable>\n" + filler);
    }

    /** Zips the model as folder/drg.zip, with no cached model beside it. */
    private static Path model(String xml, String folder) throws IOException {
        Path zip = Path.of(folder, "drg.zip");
        Files.createDirectories(zip.getParent());
        // Removing drg.model beside the zip makes the run build the model from this XML instead of
        // reusing a cache.
        Files.deleteIfExists(Path.of(folder, "drg.model"));
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            zipOut.putNextEntry(new ZipEntry("drg.xml"));
            zipOut.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    private static List<String> classify(Path model, Path output) throws IOException {
        // The reader takes the input file and the model zip directly, without argument parsing,
        // reading tab-delimited windows-1250 text.
        CsvReader reader = new CsvReader(new File("input/cases.txt"), new ZipFile(model.toString()), "\t", "windows-1250");
        new CZDRGClasificator().startEvaluation(reader, new CsvWriter(output.toString(), "\t"));
        return TestRuns.lines(output);
    }

    @Test
    void modelWithLargeTableClassifiesAsTheSmallOne() throws Exception {
        TestRuns.prepare();
        List<String> small = classify(TestRuns.MODEL, Path.of("target/small-table-output.csv"));
        List<String> large = classify(model(largeXml(), "target/large-model"), Path.of("target/large-table-output.csv"));
        // Equal output means the extra rows change no classification of the sample cases.
        assertEquals(small, large);
    }

    @Test
    void modelInADottedFolderIsCachedBesideItsZip() throws Exception {
        TestRuns.prepare();
        // A folder name with a dot must still give a cache file named drg.model beside the zip.
        Path zip = model(sampleXml(), "target/model.copy");
        classify(zip, Path.of("target/dotted-folder-output.csv"));
        assertTrue(Files.exists(Path.of("target/model.copy/drg.model")));
    }

    @Test
    void modelWithoutTransformationDictionaryClassifies() throws Exception {
        TestRuns.prepare();
        // With the dictionary removed, every field MDC becomes DG_HLAVNI and every value 05
        // becomes I21, which P001 has, so its row must equal the full model's.
        String xml = sampleXml().replaceAll("(?s)<TransformationDictionary>.*</TransformationDictionary>", "")
                .replace("field=\"MDC\"", "field=\"DG_HLAVNI\"").replace("value=\"05\"/>", "value=\"I21\"/>");
        List<String> lines = classify(model(xml, "target/no-functions-model"), Path.of("target/no-functions-output.csv"));
        assertEquals("P001\t1\t20240102\t20240104\t2\t58\t1\tI21\t05011\t0501\t0\t1.0.0\t0", lines.get(1));
    }

    @Test
    void largeFunctionThatCannotBeUnmarshalledStopsTheRun() throws Exception {
        TestRuns.prepare();
        // the large-table path takes only a MapValues as the function's expression
        String xml = largeXml().replace("<MapValues outputColumn", "<Apply function=\"trimBlanks\"><Expression><MapValues outputColumn")
                .replace("</MapValues>", "</MapValues></Expression></Apply>");
        Path zip = model(xml, "target/wrapped-table-model");
        // The run must end with a ShutdownException, which classify passes on.
        assertThrows(ShutdownException.class, () -> classify(zip, Path.of("target/wrapped-table-output.csv")));
    }
}
