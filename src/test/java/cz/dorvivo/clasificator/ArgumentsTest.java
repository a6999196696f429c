/*
 * Checks how the batch executor refuses bad command lines, by the message of the ShutdownException
 * it throws.
 */
package cz.dorvivo.clasificator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.dorvivo.clasificator.args.CZDRGExecutor;
import cz.dorvivo.clasificator.exception.ShutdownException;

import org.junit.jupiter.api.Test;

class ArgumentsTest {

    /**
     * This goes through TestRuns, so -configFile and the test settings path come first and must be
     * accepted before the arguments under test.
     */
    private String stopMessage(String... args) {
        return assertThrows(ShutdownException.class, () -> TestRuns.run(args)).getMessage();
    }

    @Test
    void wordBeforeTheFirstNameIsRefused() {
        // The executor is called directly without the configFile prefix, so stray is the very
        // first argument and the message lists exactly these three words.
        ShutdownException stop = assertThrows(ShutdownException.class,
                () -> new CZDRGExecutor().execute(new String[]{"stray", "-input", "csv"}));
        assertEquals("Illegal argument order at 'stray' argument. Received arguments [stray -input csv].", stop.getMessage());
    }

    @Test
    void unknownNameIsRefused() {
        assertEquals("Program argument -bogus is not supported. See -help for more information.", stopMessage("-bogus"));
    }

    @Test
    void inputWithoutTypeOrWithUnknownTypeIsRefused() {
        // A bare -input has no type parameter at all, while the type xml matches no configured IO
        // class for input.
        assertTrue(stopMessage("-input").startsWith("If a argument is used, there need to be at least 'iotype' parameter!"));
        assertEquals("No class for argument 'input' and type 'xml' was found!", stopMessage("-input", "xml", "cases.xml"));
    }

    @Test
    void helpListsTheSupportedArguments() {
        // Help is reported through a stop as well, so its text is read from the exception message.
        String help = stopMessage("-help");
        assertTrue(help.startsWith("Supported program arguments:"), help);
        assertTrue(help.contains("-input"), help);
        assertTrue(help.contains("-output"), help);
    }
}
