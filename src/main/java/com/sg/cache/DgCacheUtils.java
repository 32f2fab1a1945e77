package com.sg.cache;

import com.sg.cache.impl.DgCache;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Logging and free-space helpers that work on the active cache folder.
 */
public final class DgCacheUtils {

    /**
     * Below this free space in the cache folder, the launcher proposes to move the cache.
     */
    private static final long REMOTE_CACHE_THRESHOLD_IN_MB = 500;

    private DgCacheUtils() {
    }

    /**
     * Logs everything of the root logger to the file in the cache folder; a second call for the
     * same file name replaces the first appender.
     */
    public static void createRollingFileAppender(String fileName, Consumer<Exception> onError) {
        try {
            // The path follows the active cache folder, so calling again after a migration starts
            // logging into the new folder.
            RollingFileAppender appender = new RollingFileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"),
                    new File(DgCache.get().cacheDir(), fileName).getPath());
            // The name lets a later call with the same file name find this appender and replace
            // it.
            appender.setName(fileName);
            appender.setMaxFileSize("10MB");
            appender.setMaxBackupIndex(5);
            Logger root = Logger.getRootLogger();
            Appender previous = root.getAppender(fileName);
            if (previous != null) {
                root.removeAppender(previous);
                // Closed once removed, so its file is released and no further events reach it.
                previous.close();
            }
            root.addAppender(appender);
        } catch (IOException e) {
            onError.accept(e);
        }
    }

    public static boolean shouldMoveCache() {
        // 500 MB is 500 * 1024 * 1024 = 524,288,000 bytes; the long constant keeps the product in
        // long arithmetic.
        return DgCache.get().cacheDir().getUsableSpace() < REMOTE_CACHE_THRESHOLD_IN_MB * 1024 * 1024;
    }

    public static long remoteCacheThresholdInMb() {
        return REMOTE_CACHE_THRESHOLD_IN_MB;
    }
}
