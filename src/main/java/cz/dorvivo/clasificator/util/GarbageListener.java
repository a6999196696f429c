/*
 * Watches heap usage after garbage collections and ends the program when more than 80% of the
 * maximum heap is still in use. Before exiting, it logs the reason to both console streams.
 */
package cz.dorvivo.clasificator.util;

import com.sun.management.GarbageCollectionNotificationInfo;

import javax.management.Notification;
import javax.management.NotificationListener;

public class GarbageListener implements NotificationListener {

    private static final int MB = 1024 * 1024;
    private static final double MAX_MEMORY_USAGE = 0.8;
    private final Runtime runtime = Runtime.getRuntime();

    @Override
    public void handleNotification(Notification notification, Object handback) {
        if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
            double currentMaxMem = getMaxMemory();
            // Used memory is allocated minus free, in MB; e.g. max 1024, total 900 and free 50
            // give 850/1024 ≈ 0.83, which is above 0.8, so the process exits with status 1.
            double currentUsedMem = getTotalMemory() - getFreeMemory();
            double currentMemoryUsage = currentUsedMem / currentMaxMem;
            if (currentMemoryUsage > MAX_MEMORY_USAGE) {
                OutputHelper.dualLog(String.format(Constants.ERR_EXCEEDED_MAX_MEMORY_USAGE, currentMemoryUsage*100, currentUsedMem, currentMaxMem));
                shutdown();
            }
        }
    }

    private void shutdown() {
        OutputHelper.dualLog("Program will shutdown.");
        System.exit(1);
    }

    private double getFreeMemory() {
        return runtime.freeMemory() / (double) MB;
    }

    private double getTotalMemory() {
        return runtime.totalMemory() / (double) MB;
    }

    private double getMaxMemory() {
        return runtime.maxMemory() / (double) MB;
    }
}
