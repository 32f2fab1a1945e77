package com.sg.cache;

/**
 * Names of the files and folders kept in the cache folder.
 */
public interface CachedFiles {

    /**
     * These names are resolved inside the active cache folder by DgCache.getFile, so they move
     * with the cache.
     */
    enum Files {
        PROXY_CFG("proxy.cfg");

        public final String fileName;

        Files(String fileName) {
            this.fileName = fileName;
        }
    }

    enum Directories {
        LIBS("lib"), REPORTS("reports");

        public final String fileName;

        Directories(String fileName) {
            this.fileName = fileName;
        }
    }
}
