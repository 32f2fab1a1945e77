/*
 * Boots the launcher and hands control to the JavaFX main application. The static blocks run
 * first. They install the uncaught-exception handler, wire the cache to the start configuration,
 * open the dg.log appender, bootstrap the home cache and read the lock port. main then calls
 * start, which may offer to move the cache, raises a low -Xmx to 1024m and merges JVM options. It
 * then refuses a second copy, sets up the proxy, runs the requirement check and the jar update
 * behind dialogs, installs a class loader over the cached jars and launches the configured main
 * class. The cancel flag shared with the update dialog decides whether anything is launched.
 */
package com.sg.talrolor;

import com.sg.talrolor.handler.DGExceptionHandler;
import com.sg.talrolor.utils.HttpUtils;
import com.sg.talrolor.utils.ProxyUtils;
import com.sg.talrolor.utils.StdUtils;
import com.sg.talrolor.utils.SwingUtils;
import com.sg.talrolor.views.CacheLocator;
import com.sg.cache.CachedFiles;
import com.sg.cache.DgCacheUtils;
import com.sg.cache.impl.DgCache;
import com.sg.cache.impl.HomeDgCache;
import com.sg.cache.impl.configuration.DgProperties;
import com.sg.cache.impl.configuration.DgStartConfiguration;
import com.sun.javafx.application.LauncherImpl;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jdk.packager.services.UserJvmOptionsService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Starter {
    private static final String VERSION = "v4.6.0";
    private static final int ERROR_EXIT_CODE = 1;
    private static final int FATAL_EXIT_CODE = 2;

    public static Log log = LogFactory.getLog(Starter.class);
    /**
     * Set once in the static block from the start configuration and used only by checkIfRunning as
     * the local port to bind.
     */
    private static int PORT;
    /** The one-copy lock, held for the life of the process. */
    private static ServerSocket runningLock;

    static {
        // Installed before the cache setup block so that uncaught exceptions on any thread,
        // including the Swing and update threads started later, reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new DGExceptionHandler());
    }

    static {
        DgCache.get().setPropertyBagSupplier(DgStartConfiguration::get);
        // Cache failures reported through this hook are printed, logged and end the process with
        // status 1.
        DgCache.get().setShutdownHook(e -> {
            e.printStackTrace();
            log.error(e, e);
            System.exit(ERROR_EXIT_CODE);
        });

        StdUtils.prepareStdO();

        // A failure to create the appender prints the trace and exits with status 1 without going
        // through log.
        DgCacheUtils.createRollingFileAppender("dg.log", e -> {
            e.printStackTrace();
            System.exit(ERROR_EXIT_CODE);
        });

        HomeDgCache.get().bootstrap();

        // The JSSE property is only ever set to true here; when the option is off the JVM default
        // is left as is.
        if (DgStartConfiguration.enforceSNI())
            System.getProperties().setProperty("jsse.enableSNIExtension", "true");

        PORT = DgStartConfiguration.getListeningPort();
    }

    /**
     * Runs on the main thread and returns only after the launch call returns, or at once if the
     * library update was cancelled. Many failures end the process through System.exit instead.
     */
    private void start(String[] args) {
        if (!DgStartConfiguration.skipOptimizer()) {
            final String roamingPath = System.getenv("USERDOMAIN_roamingprofile");
            final String defaultPath = System.getenv("USERDOMAIN");
            // A roaming profile counts only when its variable is non-blank and differs from
            // USERDOMAIN; if both hold the same value, no move is proposed.
            if (roamingPath != null && !roamingPath.trim().isEmpty()) {
                if (!roamingPath.equals(defaultPath)) {
                    log.info("Roaming profile detected.");
                    final File roamingDir = new File(roamingPath);
                    // This is a substring test on absolute paths, so a cache directory anywhere
                    // below the roaming directory is treated as already in place.
                    if (!DgCache.get().cacheDir().getAbsolutePath().contains(roamingDir.getAbsolutePath())) {
                        log.info("Current cache in " + DgCache.get().cacheDir() + ". Roaming dir is " + roamingDir);
                        log.info("Proposing to move the cache...");
                        displayLocator(new CacheLocator(CacheLocator.REASON.ROAMING, roamingDir.getAbsolutePath()));
                    }
                }
            }

            // Independent of the roaming prompt, so both locators can be shown one after the
            // other, and this check sees any migration the first one made.
            if (DgCacheUtils.shouldMoveCache()) {
                log.info("Low disk space detected. Proposing to move the dg-cache.");
                displayLocator(new CacheLocator(CacheLocator.REASON.DISK_SIZE));
            }
        } else {
            log.info("Skipping optimizer.");
        }

        // The class to launch comes from the configuration, falling back to com.sg.talrolor.Main
        // when the key is absent.
        final String mainClassName = DgStartConfiguration.get().get("mainClassName", "com.sg.talrolor.Main");

        if (DgStartConfiguration.useSslFix())
            HttpUtils.overrideCertVerif();
        // Socket defaults are overridden on every start, whatever the certificate option says.
        HttpUtils.overrideSocketDefaults();

        boolean persist = false;

        String Xmx = DgStartConfiguration.getXmx();
        // The value is lowercased and its m removed before parsing. For example, 512M gives 512,
        // which is below 1024, so it becomes 1024m and is marked for saving. 2048m is left alone.
        if (Integer.parseInt(Xmx.toLowerCase().replace("m", "")) < 1024) {
            DgStartConfiguration.get().set(DgProperties.XMX, "1024m");
            log.info("Reset -Xmx from:" + Xmx + " to 1024m");
            persist = true;
        }

        // The configuration is written only when something was changed, and a write failure is
        // just logged.
        if (persist) {
            try {
                DgStartConfiguration.get().persist();
            } catch (IOException e) {
                log.warn("Could not persist modified configuration!", e);
            }
        }

        // Start from JVM defaults
        try {
            // Any Throwable from this block, including linkage errors when the packager classes
            // cannot be loaded, is caught and logged as a warning, and startup carries on
            // unchanged.
            UserJvmOptionsService ujo = UserJvmOptionsService.getUserJVMDefaults();
            Map<String, String> userOptions = ujo.getUserJVMOptions();
            for (Map.Entry<String, String> entry : userOptions.entrySet()) {
                log.info("Existing userJVM option: " + entry.getKey() + " = " + entry.getValue());
            }
            // Configured options are put over the existing user options, so a key present in both
            // takes the configured value.
            for (Map.Entry<String, String> entry : DgStartConfiguration.getJVMOptions().entrySet()) {
                log.info("Setting property: " + entry.getKey() + " = " + entry.getValue());
                userOptions.put(entry.getKey(), entry.getValue());
            }
            ujo.setUserJVMOptions(userOptions);
        } catch (Throwable t) {
            log.warn("Unable to set JVM defaults: no packager.jar found in .dg-cache", t);
        }

        // The single-copy check comes before any network access or dialog; a second copy shows an
        // error and exits with status 2.
        if (checkIfRunning()) {
            log.error("Cannot have more than one copy of program running");
            JOptionPane.showMessageDialog(null, "Cannot have more than one copy of program running", "SOPHiA DDM", JOptionPane.ERROR_MESSAGE);
            System.exit(FATAL_EXIT_CODE);
        }

        // set when the user cancels the library update
        JarFileService jarFileService = new JarFileService();
        // An AtomicBoolean because the update dialog's close listener sets it on the Swing event
        // thread while this thread reads it after the dialog returns.
        AtomicBoolean libraryUpdateCancelled = new AtomicBoolean(false);

        try {
            DgCache.get();
            // The proxy is configured from the cached proxy file before any connection to the
            // host.
            ProxyUtils.setupProxy(DgCache.getFile(CachedFiles.Files.PROXY_CFG));

            if (ProxyUtils.isProxyDetected()) {
                log.info("Proxy detected, trying to trigger authentication...");
                int resp = HttpUtils.getHttpResponseCode(DgStartConfiguration.getDdmHost(), 5000, 3);
                log.info("Proxy response code: " + resp);
                // A negative response code is taken as failed proxy authentication and ends the
                // process with status 3.
                if (resp < 0) {
                    JOptionPane.showMessageDialog(null, "Proxy authentication failed.", "SOPHiA DDM", JOptionPane.ERROR_MESSAGE);
                    System.exit(3);
                }
            }

            ImageIcon icon = (SwingUtils.DDM_ICON == null) ? null : new ImageIcon(SwingUtils.DDM_ICON);

            // Requirements are checked before the jar update, and a failed check can end the
            // process through the summary's exit callback.
            dialogCheckingRequirements(icon);

            dialogVerifyingLatestVersion(libraryUpdateCancelled, jarFileService, icon);

            // The class loader over the cached jars is installed only when the update was not
            // cancelled; otherwise the current context loader is kept.
            if (!libraryUpdateCancelled.get()) {

                Thread.currentThread().setContextClassLoader(
                        new DGClassLoader(Thread.currentThread().getContextClassLoader(),
                                DgCache.getFile(CachedFiles.Directories.LIBS).toURI().toURL(),
                                jarFileService.getJars().toArray(new String[]{}))
                );
            }
        } catch (Exception t) {
            // After this catch, the launch below is still attempted if the update was not
            // cancelled, using whatever context loader is in place.
            log.error("Problem launching:", t);
            jarFileService.deleteTxtJarFile();
        }

        if (!libraryUpdateCancelled.get()) {
            try {
                // The starter version goes last in the arguments; for example ["a"] becomes ["a",
                // "--starter.version=v4.6.0"].
                args = Arrays.copyOf(args, args.length + 1);
                args[args.length - 1] = "--starter.version=" + VERSION;
                // Loading through the context class loader lets the main class come from the
                // cached jars when the custom loader was installed. The true argument runs the
                // class's static initializers.
                Class mainClass = Class.forName(mainClassName, true, Thread.currentThread().getContextClassLoader());
                LauncherImpl.launchApplication(mainClass, args);
            } catch (Exception e) {
                log.error("Failed to launch the main application:", e);
                jarFileService.deleteTxtJarFile();
                System.exit(FATAL_EXIT_CODE);
            }
        }
    }

    /**
     * Shows a buttonless progress dialog while the reports are built on the calling thread, then
     * closes it. Any exception from the reports is rethrown unchecked, so it lands in start's
     * catch block.
     */
    private void dialogCheckingRequirements(ImageIcon icon) {
        JOptionPane opt1 = new JOptionPane("Checking requirements...",
                JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon, new Object[]{});
        JDialog dlg1 = opt1.createDialog("Requirements for SOPHiA DDM");
        dlg1.setIconImages(SwingUtils.APP_ICONS);

        // Showing the dialog through the event queue leaves the calling thread free to build the
        // reports while it is on screen.
        SwingUtilities.invokeLater(() -> dlg1.setVisible(true));

        // Gather data (long)
        try {
            DGReporter.buildReports();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SwingUtilities.invokeLater(dlg1::dispose);

        if (DGReporter.failures()) {
            log.error("Failure: one or more reports are not OK.");
            // On failure the summary is shown with a callback that exits with status 1.
            DGReporter.displaySummary(() -> System.exit(ERROR_EXIT_CODE), true, DGReporter.noHosts());
        } else {
            log.info("Reports OK");
            DGReporter.logReports();
        }
    }

    /**
     * Blocks until the update dialog closes, either when the update thread finishes or when the
     * user closes the window. If building or showing the dialog throws, the jars are verified
     * directly on this thread instead.
     */
    private void dialogVerifyingLatestVersion(AtomicBoolean libraryUpdateCancelled, JarFileService jarFileService, ImageIcon icon) {
        try {
            JOptionPane opt2 = new JOptionPane("Verifying latest version ...",
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, icon, new Object[]{});
            JDialog dlg2 = opt2.createDialog("Updating SOPHiA DDM");
            dlg2.setIconImages(SwingUtils.APP_ICONS);

            // be able to cancel the update by closing the window
            dlg2.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    log.info("User closed the update window");
                    jarFileService.deleteTxtJarFile();
                    // Read by start after setVisible returns, to skip installing the class loader
                    // and launching.
                    libraryUpdateCancelled.set(true);
                }
            });

            // Both the success and failure paths dispose the dialog, which is what lets setVisible
            // below return.
            Thread update = new Thread(() -> {
                try {
                    jarFileService.ensureJars();
                    dlg2.dispose();

                } catch (Throwable th) {
                    dlg2.dispose();
                    log.error("failed during the jar verification: ", th);
                }
            });
            // the update starts once the dialog shows, so that its end always closes it
            dlg2.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    update.start();
                }
            });
            // createDialog builds a modal dialog, so this call blocks the current thread until the
            // dialog is disposed or closed.
            dlg2.setVisible(true);
        } catch (Exception e) {
            log.error("cannot check for updated jars", e);
            // The fallback runs the jar check without a dialog, and nothing here can set the
            // cancel flag.
            jarFileService.ensureJars();
        }
    }

    /**
     * Shows the cache locator through SwingUtils.displayAndLock and migrates the cache to the
     * picked folder in its callback. No folder picked means no change.
     */
    private static void displayLocator(CacheLocator locator) {
        SwingUtils.displayAndLock(locator, () -> {
            final File f = locator.getPickedFile();
            if (f != null) {
                try {
                    // The dg.log appender is created again only when the migration reports
                    // success.
                    if (DgCache.get().migrateTo(f)) {
                        DgCacheUtils.createRollingFileAppender("dg.log", e1 -> {
                            e1.printStackTrace();
                            System.exit(ERROR_EXIT_CODE);
                        });
                    }
                } catch (IOException e) {
                    log.error(e);
                    JOptionPane.showMessageDialog(null, "Error while copying the cached files.", "SOPHiA DDM", JOptionPane.ERROR_MESSAGE);
                    System.exit(ERROR_EXIT_CODE);
                }
            }
        });
    }

    /**
     * Returns true only when binding the loopback lock socket fails with BindException, which
     * happens while another process holds that port.
     */
    private static boolean checkIfRunning() {
        try {
            // When the override is set, no socket is bound and the process is always allowed to
            // start.
            if (DgStartConfiguration.overrideRunningCheck())
                return false;

            //Bind to localhost adapter with a zero connection queue
            runningLock = new ServerSocket(PORT, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        } catch (BindException e) {
            log.error("Already running.");
            return true;
        } catch (IOException e) {
            // Other I/O errors are logged but count as not running, so the start goes on without
            // the lock.
            log.error("Unexpected error.", e);
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        Starter starter = new Starter();
        starter.start(args);
        // Explicit exit code 0 once start returns, including when the update was cancelled and
        // nothing was launched.
        System.exit(0);
    }

}
