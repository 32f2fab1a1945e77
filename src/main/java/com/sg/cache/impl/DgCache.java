package com.sg.cache.impl;

import com.sg.cache.CachedFiles;
import com.sg.cache.impl.configuration.DgProperties;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;

/**
 * The active cache folder: the home cache unless a migration saved another location in the
 * settings.
 */
public class DgCache {

    /**
     * One instance per process, so the supplier and hook set on it are shared by every caller.
     */
    private static final DgCache INSTANCE = new DgCache();

    /**
     * While unset, cacheDir always gives the home cache, and migrateTo needs it set to save the
     * new location.
     */
    private Supplier<DgStartConfiguration> propertyBagSupplier;
    /**
     * By default, a setup failure is rethrown unchecked in the caller.
     */
    private Consumer<Exception> shutdownHook = e -> {
        throw new IllegalStateException(e);
    };

    private DgCache() {
    }

    public static DgCache get() {
        return INSTANCE;
    }

    public void setPropertyBagSupplier(Supplier<DgStartConfiguration> propertyBagSupplier) {
        this.propertyBagSupplier = propertyBagSupplier;
    }

    /**
     * Called with the exception when the cache cannot be set up.
     */
    public void setShutdownHook(Consumer<Exception> shutdownHook) {
        this.shutdownHook = shutdownHook;
    }

    void shutdown(Exception e) {
        shutdownHook.accept(e);
    }

    public File cacheDir() {
        // Read on every call, so a saved migration takes effect at once; an empty saved value
        // means the home cache.
        String saved = propertyBagSupplier == null ? "" : propertyBagSupplier.get().getAsString(DgProperties.CACHE_DIR);
        return new File(saved.isEmpty() ? HomeDgCache.PATH : saved);
    }

    public static File getFile(CachedFiles.Files file) throws IOException {
        // Creates the cache folder when missing, but not the file itself.
        return new File(folder(get().cacheDir()), file.fileName);
    }

    public static File getFile(CachedFiles.Directories directory) throws IOException {
        // Unlike a file, the directory itself is created, such as lib inside the cache folder.
        return folder(new File(get().cacheDir(), directory.fileName));
    }

    static File folder(File dir) throws IOException {
        // Passes when the folder already exists; a plain file at that path fails both checks and
        // throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create the folder " + dir);
        }
        return dir;
    }

    /**
     * Copies the cache into the target folder and saves it as the cache location.
     *
     * @return true when the cache moved, false when the target already is the cache
     */
    public boolean migrateTo(File target) throws IOException {
        // Both paths are made absolute, so a relative target naming the current cache counts as
        // the same folder.
        File current = cacheDir().getAbsoluteFile();
        target = target.getAbsoluteFile();
        if (target.equals(current)) {
            return false;
        }
        // The copy comes before the location is saved, so a failed copy leaves the old cache
        // active; the old folder is kept either way.
        FileUtils.copyDirectory(current, target);
        DgStartConfiguration configuration = propertyBagSupplier.get();
        configuration.set(DgProperties.CACHE_DIR, target.getPath());
        // Saved to the settings file in the home folder, which the next start reads wherever the
        // cache now lives.
        configuration.persist();
        return true;
    }
}
