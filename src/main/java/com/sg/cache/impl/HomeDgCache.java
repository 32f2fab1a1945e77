package com.sg.cache.impl;

import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The cache folder in the user's home, where the start settings are saved.
 */
public class HomeDgCache {

    /**
     * Fixed from user.home when the class loads; the settings file stays here even after a
     * migration.
     */
    public static final String PATH = System.getProperty("user.home") + File.separator + ".dg-cache";

    private static final HomeDgCache INSTANCE = new HomeDgCache();

    private HomeDgCache() {
    }

    public static HomeDgCache get() {
        return INSTANCE;
    }

    /**
     * Creates the home cache folder and reads the saved settings; a failure goes to the cache's
     * shutdown hook.
     */
    public void bootstrap() {
        try {
            DgCache.folder(new File(PATH));
            // Loads the settings once; a file that cannot be read arrives here as an
            // UncheckedIOException.
            DgStartConfiguration.get();
        } catch (IOException | UncheckedIOException e) {
            DgCache.get().shutdown(e);
        }
    }
}
