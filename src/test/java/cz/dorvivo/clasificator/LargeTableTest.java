package cz.dorvivo.clasificator;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

    /** The sample model with filler rows before the diagnosis table, past the 10000 row estimate. */
    private static Path largeModel() throws IOException {
        String xml;
        try (ZipFile sample = new ZipFile("input/drg.zip")) {
            xml = new String(sample.getInputStream(sample.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 25_000; i++) {
            filler.append(INDENT).append(String.format("<row><content><dg>Q%02d</dg><mdc>99</mdc></content></row>%n", i % 100));
        }
        xml = xml.replace("<InlineTable>\n", "<InlineTable>\n" + filler);
        Path zip = Path.of("target/large-model/drg.zip");
        Files.createDirectories(zip.getParent());
        Files.deleteIfExists(Path.of("target/large-model/drg.model"));
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            zipOut.putNextEntry(new ZipEntry("drg.xml"));
            zipOut.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    private static List<String> classify(Path model, Path output) throws IOException {
        CsvReader reader = new CsvReader(new File("input/cases.txt"), new ZipFile(model.toString()), "\t", "windows-1250");
        new CZDRGClasificator().startEvaluation(reader, new CsvWriter(output.toString(), "\t"));
        return TestRuns.lines(output);
    }

    @Test
    void modelWithLargeTableClassifiesAsTheSmallOne() throws Exception {
        TestRuns.prepare();
        List<String> small = classify(TestRuns.MODEL, Path.of("target/small-table-output.csv"));
        List<String> large = classify(largeModel(), Path.of("target/large-table-output.csv"));
        assertEquals(small, large);
    }
}
