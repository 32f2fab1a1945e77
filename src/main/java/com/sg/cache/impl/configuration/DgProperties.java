/*
 * Declares every start setting as a constant AbstractDgProperty, built by three private factories
 * that differ only in how they parse: text keeps the trimmed text, number reads an int, and flag
 * takes exactly true or false with a false default. XMX is the one property with its own anonymous
 * parser. DgStartConfiguration lists these constants and reads their saved text through getValue,
 * which trims before parse and wraps any parse failure in a PropertyException.
 */
package com.sg.cache.impl.configuration;

import com.sg.cache.configuration.property.AbstractDgProperty;

/**
 * The start settings, each with its key in the settings file and its default value.
 */
public final class DgProperties {

    public static final AbstractDgProperty<String> UPDATE_URL = text("updateUrl", "Update URL",
            "Where the application's jars and jars.txt are downloaded from",
            "https://portal.vendor.example/ddm/update/");

    public static final AbstractDgProperty<String> DDM_HOST = text("ddmHost", "DDM host",
            "The server the application connects to", "https://portal.vendor.example/ddm");

    public static final AbstractDgProperty<String> XMX = new AbstractDgProperty<String>("xmx",
            "Maximum memory (-Xmx)", "Memory given to the application, in megabytes, such as 1024m", "1024m") {
        @Override
        protected String parse(String text) {
            // Accepts one or more digits followed by m or M and nothing else, so 1024m and 512M
            // pass while 1024 (no unit) and 1g (another unit) are refused.
            if (!text.matches("\\d+[mM]")) {
                throw new IllegalArgumentException("expected a number of megabytes such as 1024m, got '" + text + "'");
            }
            // Returns the text unchanged, so the case of the suffix stays as written.
            return text;
        }
    };

    public static final AbstractDgProperty<Integer> LISTENING_PORT = number("listeningPort", "Listening port",
            "Local port that keeps a second copy of the launcher from starting", 65132);

    public static final AbstractDgProperty<Integer> HTTP_SOCKET_BUFFERSIZE = number("httpSocketBuffersize",
            "HTTP socket buffer size", "Smallest send and receive buffer of HTTPS sockets, in bytes", 65536);

    public static final AbstractDgProperty<Boolean> ENFORCE_SNI = flag("enforceSNI", "Enforce SNI",
            "Turns the TLS server name extension on");

    public static final AbstractDgProperty<Boolean> SKIP_OPTIMIZER = flag("skipOptimizer", "Skip optimizer",
            "Skips the roaming profile and disk space checks of the cache");

    public static final AbstractDgProperty<Boolean> USE_SSL_FIX = flag("useSslFix", "Use SSL fix",
            "Checks server certificates against the platform's default trust store");

    public static final AbstractDgProperty<Boolean> OVERRIDE_RUNNING_CHECK = flag("overrideRunningCheck",
            "Override running check", "Lets more than one copy of the launcher start");

    public static final AbstractDgProperty<Boolean> SKIP_AUTO_UPDATE = flag("skipAutoUpdate", "Skip auto update",
            "Starts from the jars already downloaded");

    public static final AbstractDgProperty<Boolean> SKIP_AUTO_PROXY = flag("skipAutoProxy", "Skip auto proxy",
            "Skips the proxy detection when proxy.cfg sets no proxy");

    /**
     * Where a migration moved the cache; empty for the home cache. Not shown in the editor.
     */
    public static final AbstractDgProperty<String> CACHE_DIR = text("cacheDir", null,
            "Folder of the active cache", "");

    private DgProperties() {
    }

    private static AbstractDgProperty<String> text(String key, String displayName, String help, String defaultValue) {
        return new AbstractDgProperty<String>(key, displayName, help, defaultValue) {
            @Override
            protected String parse(String text) {
                // Any trimmed text is accepted as it is, so these properties never fall back to
                // their default because of a bad value.
                return text;
            }
        };
    }

    private static AbstractDgProperty<Integer> number(String key, String displayName, String help, int defaultValue) {
        return new AbstractDgProperty<Integer>(key, displayName, help, defaultValue) {
            @Override
            protected Integer parse(String text) {
                // Integer.valueOf throws NumberFormatException on text such as 12x, and getValue
                // makes it the cause of a PropertyException.
                return Integer.valueOf(text);
            }
        };
    }

    private static AbstractDgProperty<Boolean> flag(String key, String displayName, String help) {
        // Every flag defaults to false, so a missing key leaves its feature off.
        return new AbstractDgProperty<Boolean>(key, displayName, help, false) {
            @Override
            protected Boolean parse(String text) {
                // Compared case-sensitively after getValue's trim, so True or yes are refused,
                // where Boolean.valueOf alone would read yes as false.
                if (!text.equals("true") && !text.equals("false")) {
                    throw new IllegalArgumentException("expected true or false, got '" + text + "'");
                }
                return Boolean.valueOf(text);
            }
        };
    }
}
