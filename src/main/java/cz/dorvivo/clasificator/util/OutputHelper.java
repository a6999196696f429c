/*
 * Console logging helpers; dualLog and separatorLog write to both standard output and standard
 * error.
 */
package cz.dorvivo.clasificator.util;

public class OutputHelper {

    public static void dualLog(String output) {
        outLog(output);
        errLog(output);
    }

    public static void outLog(String output) {
        System.out.println(output);
    }

    public static void errLog(String output) {
        System.err.println(output);
    }

    /**
     * Prints a blank line on each stream.
     */
    public static void separatorLog() {
        System.out.println();
        System.err.println();
    }
}
