/*
 * Exercises the cache singletons from bootstrap through migration, and the failure path of
 * bootstrap. DgCache and HomeDgCache are process-wide instances, so the supplier and hook set here
 * stay in place afterwards.
 */
package com.sg.cache.impl;

import com.sg.talrolor.TestSupport;
import com.sg.cache.CachedFiles;
import com.sg.cache.DgCacheUtils;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class DgCacheTest {

    private static final Log LOG = LogFactory.getLog(DgCacheTest.class);

    @Test
    void migrationCopiesTheCacheSavesItsLocationAndMovesTheLog() throws Exception {
        File home = TestSupport.cleanHome();
        // Without this supplier, cacheDir ignores the settings and returns the home path.
        DgCache.get().setPropertyBagSupplier(DgStartConfiguration::get);
        HomeDgCache.get().bootstrap();
        File homeCache = new File(HomeDgCache.PATH);
        assertEquals(homeCache, DgCache.get().cacheDir());
        // getFile for a directory creates the lib folder under the current cache before the file
        // is written into it.
        Files.writeString(new File(DgCache.getFile(CachedFiles.Directories.LIBS), "jars.txt").toPath(), "app.jar\n");
        DgCacheUtils.createRollingFileAppender("dg.log", e -> fail(e));
        LOG.info("before the move");

        File target = new File(home, "roaming/cache");
        assertTrue(DgCache.get().migrateTo(target));
        // The same appender name replaces the earlier appender, and the new file path comes from
        // cacheDir, which now points at the target.
        DgCacheUtils.createRollingFileAppender("dg.log", e -> fail(e));
        LOG.info("after the move");

        assertEquals(target, DgCache.get().cacheDir());
        assertEquals("app.jar\n", Files.readString(new File(target, "lib/jars.txt").toPath()));
        assertEquals(new File(target, "proxy.cfg"), DgCache.getFile(CachedFiles.Files.PROXY_CFG));
        // The home log lacks the later line because its appender was closed, while the target log,
        // copied along with the cache, goes on receiving lines.
        assertFalse(Files.readString(new File(homeCache, "dg.log").toPath()).contains("after the move"));
        assertTrue(Files.readString(new File(target, "dg.log").toPath()).contains("after the move"));
        // Migrating to the folder that already is the cache returns false and copies nothing.
        assertFalse(DgCache.get().migrateTo(target));

        // the next start reads the location from the saved settings
        assertEquals(target.getPath(), TestSupport.savedSettings().getProperty("cacheDir"));
    }

    @Test
    void aHomeCacheThatCannotBeCreatedGoesToTheShutdownHook() throws Exception {
        TestSupport.cleanHome();
        // A plain file at the home path makes isDirectory false and mkdirs fail, so folder throws
        // IOException, which bootstrap hands to the hook.
        Files.writeString(new File(HomeDgCache.PATH).toPath(), "a file where the folder goes");
        AtomicReference<Exception> failure = new AtomicReference<>();
        DgCache.get().setShutdownHook(failure::set);

        HomeDgCache.get().bootstrap();

        assertTrue(failure.get() instanceof IOException);
        assertTrue(new File(HomeDgCache.PATH).delete());
    }
}
