package cz.dorvivo.clasificator;

import cz.dorvivo.clasificator.args.CZDRGExecutor;
import cz.dorvivo.clasificator.args.CZDRGServiceExecutor;
import cz.dorvivo.clasificator.exception.ShutdownException;
import cz.dorvivo.clasificator.util.GarbageListener;
import cz.dorvivo.clasificator.util.OutputHelper;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import javax.management.NotificationEmitter;

/**
 * Starts the program: the http service when the first argument is -service,
 * the batch run otherwise.
 */
public class Main {

    public static final String SERVICE_ARG = "-service";

    public static void main(String[] args) {
        // Every garbage collector gets its own GarbageListener; the cast needs each collector bean
        // to be a NotificationEmitter, or it throws ClassCastException.
        for (GarbageCollectorMXBean garbageCollector : ManagementFactory.getGarbageCollectorMXBeans()) {
            ((NotificationEmitter) garbageCollector).addNotificationListener(new GarbageListener(), null, null);
        }
        // the temporary files of the model and of the database reader are created here
        new File("log").mkdirs();
        // Only a ShutdownException is handled: its message is logged and the process exits with
        // code 1. Any other exception passes up.
        try {
            // Only the first argument picks the service, ignoring case, and the executor still
            // receives the whole array.
            if (args.length > 0 && args[0].equalsIgnoreCase(SERVICE_ARG)) {
                new CZDRGServiceExecutor().execute(args);
            } else {
                new CZDRGExecutor().execute(args);
            }
        } catch (ShutdownException ex) {
            OutputHelper.dualLog(ex.getMessage());
            System.exit(1);
        }
    }
}
