/*
 * Holds the start settings in one lazily created Properties object: the first get loads the file
 * in the home cache folder, set changes values in memory only, and persist writes them all back.
 * The static getters go through value, which takes the saved text or the property's default text
 * and parses it, so an invalid saved entry yields the default with a warning instead of an
 * exception. The file stays in the home folder even after the cache moves, which is how a start
 * finds the saved cache location.
 */
package com.sg.cache.impl.configuration;

import com.sg.cache.configuration.property.AbstractDgProperty;
import com.sg.cache.impl.HomeDgCache;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.PropertyException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The saved start settings: a properties file in the home cache folder, keyed by the properties'
 * keys. A value missing from the file comes from its property's default.
 */
public class DgStartConfiguration {

    private static final Log LOG = LogFactory.getLog(DgStartConfiguration.class);

    public static final String FILE_NAME = "dg-start.properties";

    /**
     * The properties the settings editor lists, in this order.
     */
    private static final List<AbstractDgProperty> REGISTERED = Collections.unmodifiableList(Arrays.asList(
            DgProperties.UPDATE_URL, DgProperties.DDM_HOST, DgProperties.XMX, DgProperties.LISTENING_PORT,
            DgProperties.HTTP_SOCKET_BUFFERSIZE, DgProperties.ENFORCE_SNI, DgProperties.SKIP_OPTIMIZER,
            DgProperties.USE_SSL_FIX, DgProperties.OVERRIDE_RUNNING_CHECK, DgProperties.SKIP_AUTO_UPDATE,
            DgProperties.SKIP_AUTO_PROXY, DgProperties.CACHE_DIR));

    private static DgStartConfiguration instance;

    private final Properties values = new Properties();

    private DgStartConfiguration() {
    }

    /**
     * The one instance; the first call reads the saved file, and throws when it cannot be read.
     */
    public static synchronized DgStartConfiguration get() {
        if (instance == null) {
            DgStartConfiguration configuration = new DgStartConfiguration();
            File file = file();
            // A missing file is not an error: the instance starts empty and every getter returns
            // defaults.
            if (file.isFile()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    configuration.values.load(reader);
                } catch (IOException e) {
                    // Unchecked, so HomeDgCache.bootstrap catches UncheckedIOException besides
                    // IOException.
                    throw new UncheckedIOException("Cannot read the settings in " + file, e);
                }
            }
            // Assigned only after a successful read, so a failed first get leaves it null and the
            // next call tries the file again.
            instance = configuration;
        }
        return instance;
    }

    private static File file() {
        // Always the home path and never DgCache.cacheDir(), because the saved cache location must
        // be read before the active cache is known.
        return new File(HomeDgCache.PATH, FILE_NAME);
    }

    public String get(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public <T> void set(AbstractDgProperty<T> property, T value) {
        // Stores the value's text form in memory only; nothing reaches the file until persist.
        values.setProperty(property.getKey(), String.valueOf(value));
    }

    public String getAsString(AbstractDgProperty<?> property) {
        // A missing key yields the default converted to text, such as false for a flag, so value
        // parses it back exactly like a saved entry.
        return get(property.getKey(), String.valueOf(property.getDefaultValue()));
    }

    public List<AbstractDgProperty> getRegisteredProperties() {
        return REGISTERED;
    }

    public void persist() throws IOException {
        File file = file();
        // Makes the save work even when the home folder does not exist yet.
        Files.createDirectories(file.getParentFile().toPath());
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            // Rewrites the whole file from every key held in memory, including keys read at load
            // that no property declares.
            values.store(writer, "Start settings");
        }
    }

    /**
     * The saved value, or the default when the saved text is not a valid value.
     */
    private static <T> T value(AbstractDgProperty<T> property) {
        String text = get().getAsString(property);
        try {
            return property.getValue(text);
        } catch (PropertyException e) {
            // Example: listeningPort=abc fails Integer.valueOf, so this warning is logged and the
            // port's default is returned.
            LOG.warn("Invalid saved value '" + text + "' for " + property.getKey() + ", using the default", e);
            return property.getDefaultValue();
        }
    }

    public static String getUpdateUrl() {
        return value(DgProperties.UPDATE_URL);
    }

    public static String getDdmHost() {
        return value(DgProperties.DDM_HOST);
    }

    public static String getXmx() {
        return value(DgProperties.XMX);
    }

    /**
     * JVM option to value, for the packager's options service.
     */
    public static Map<String, String> getJVMOptions() {
        return Collections.singletonMap("-Xmx", getXmx());
    }

    public static int getListeningPort() {
        return value(DgProperties.LISTENING_PORT);
    }

    public static int getHttpSocketBuffersize() {
        return value(DgProperties.HTTP_SOCKET_BUFFERSIZE);
    }

    public static boolean enforceSNI() {
        return value(DgProperties.ENFORCE_SNI);
    }

    public static boolean skipOptimizer() {
        return value(DgProperties.SKIP_OPTIMIZER);
    }

    public static boolean useSslFix() {
        return value(DgProperties.USE_SSL_FIX);
    }

    public static boolean overrideRunningCheck() {
        return value(DgProperties.OVERRIDE_RUNNING_CHECK);
    }

    public static boolean skipAutoUpdate() {
        return value(DgProperties.SKIP_AUTO_UPDATE);
    }

    public static boolean skipAutoProxy() {
        return value(DgProperties.SKIP_AUTO_PROXY);
    }
}
