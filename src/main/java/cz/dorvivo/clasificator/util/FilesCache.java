package cz.dorvivo.clasificator.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the temporary files that are still on disk and deletes those left
 * when the program exits.
 */
public class FilesCache {

    /**
     * The set is synchronized. The shutdown hook loops over a copy of it rather than the live set.
     */
    private static final Set<String> CREATED_FILES = Collections.synchronizedSet(new HashSet<>());

    static {
        // The hook runs on a normal exit and on System.exit. It removes every file that was added
        // and never freed.
        Runtime.getRuntime().addShutdownHook(new Thread(FilesCache::deleteLeftFiles));
    }

    public static void addCreatedFile(String path) {
        CREATED_FILES.add(path);
    }

    public static void freeRemovedFile(String path) {
        CREATED_FILES.remove(path);
    }

    private static void deleteLeftFiles() {
        for (String path : new ArrayList<>(CREATED_FILES)) {
            // A file that cannot be deleted is skipped without a message.
            new File(path).delete();
        }
    }
}
