package cz.dorvivo.clasificator;

import cz.dorvivo.clasificator.args.CZDRGExecutor;
import cz.dorvivo.clasificator.setting.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the batch program with the test settings, whose model is a copy of the
 * sample model under target/.
 */
final class TestRuns {

    static final String SETTINGS = "src/test/data/programTestSettings.xml";
    static final Path MODEL = Path.of("target/test-model/drg.zip");
    static final Path MODEL_CACHE = Path.of("target/test-model/drg.model");
    static final Charset CHARSET = Charset.forName("windows-1250");

    private TestRuns() {
    }

    /** Copies the sample model where the test settings name it and loads the test settings. */
    static void prepare() throws IOException {
        // The copy is made only once. Later tests reuse it, together with any cached model beside
        // it.
        if (!Files.exists(MODEL)) {
            Files.createDirectories(MODEL.getParent());
            Files.copy(Path.of("input/drg.zip"), MODEL);
        }
        // Settings are reloaded on every call, so each test starts from the test settings.
        Settings.loadTestSettings();
    }

    /** Runs the batch executor with the test settings and returns what it printed. */
    static String run(String... args) throws IOException {
        prepare();
        // -configFile comes first, so the test settings are applied before the test's own
        // arguments are evaluated.
        List<String> all = new ArrayList<>(List.of("-configFile", SETTINGS));
        all.addAll(Arrays.asList(args));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush sends every print straight to the buffer. System.out is restored even when
        // the run throws.
        System.setOut(new PrintStream(printed, true));
        try {
            new CZDRGExecutor().execute(all.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static List<String> lines(Path file) throws IOException {
        // Output files are read as windows-1250.
        return Files.readAllLines(file, CHARSET);
    }
}
