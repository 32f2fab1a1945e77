/*
 * Tests the launcher's start path against a local stub HTTP server from TestSupport. The jar list
 * and its jars are fetched into the cached libs directory, and a class is then loaded through
 * DGClassLoader from the downloaded jar. Further tests cover the update dialog ending when nothing
 * needs downloading, the class-path tool swapping in cached jars, and a second start being
 * detected on the listening port. Tests that use the cache call TestSupport.cleanHome first, so
 * files left by an earlier test cannot change the hit counts. Private methods of Starter are
 * reached by reflection.
 */
package com.sg.talrolor;

import com.sg.cache.CachedFiles;
import com.sg.cache.impl.DgCache;
import com.sg.cache.impl.configuration.DgProperties;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LaunchTest {

    /**
     * Stands as the main application class inside the downloaded jar.
     */
    public static class App {
    }

    /**
     * Builds, in memory, a jar with a single entry: the class file of the given type, read as a
     * resource from its own class loader. The entry name is the binary name with dots turned to
     * slashes, so App becomes com/sg/talrolor/LaunchTest$App.class. Closing the JarOutputStream in
     * the try block finishes the jar before toByteArray reads it.
     */
    private static byte[] jarOf(Class<?> type) throws Exception {
        String entry = type.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar); InputStream in = type.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return jar.toByteArray();
    }

    @Test
    void updatesTheJarsThenLoadsTheMainClassFromTheDownloadedJar() throws Exception {
        TestSupport.cleanHome();
        byte[] jar = jarOf(App.class);
        try (TestSupport.Server server = new TestSupport.Server()) {
            // jars.txt lists the single jar app.jar. Each file() call also publishes a matching
            // .md5 path, which gives the download step a checksum to compare.
            server.file("jars.txt", "app.jar\n".getBytes()).file("app.jar", jar);
            DgStartConfiguration.get().set(DgProperties.UPDATE_URL, server.url("/"));

            JarFileService jarFileService = new JarFileService();
            jarFileService.ensureJars();
            File lib = DgCache.getFile(CachedFiles.Directories.LIBS);
            assertArrayEquals(jar, Files.readAllBytes(new File(lib, "app.jar").toPath()));
            assertEquals("app.jar\n", Files.readString(new File(lib, "jars.txt").toPath()));
            // Reads the process's open descriptors to check that the jar list file is not still
            // held open after ensureJars.
            assertFalse(openFiles().contains("jars.txt"));

            DGClassLoader loader = new DGClassLoader(getClass().getClassLoader(), lib.toURI().toURL(),
                    jarFileService.getJars().toArray(new String[]{}));
            // The class is loaded and initialised through the new loader. assertNotSame then shows
            // that the class came from the downloaded jar and is not the test's own copy of App.
            Class<?> mainClass = Class.forName(App.class.getName(), true, loader);
            assertSame(loader, mainClass.getClassLoader());
            assertNotSame(App.class, mainClass);

            // the next start finds the files identical and downloads no jar
            new JarFileService().ensureJars();
            // Across the two runs, app.jar is fetched once and jars.txt.md5 is requested once per
            // run. This means the second run found the checksums identical.
            assertEquals(1, server.hits("/app.jar"));
            assertEquals(2, server.hits("/jars.txt.md5"));
        }
    }

    /**
     * The files this process holds open.
     */
    private static String openFiles() throws Exception {
        StringBuilder open = new StringBuilder();
        // Each entry under /proc/self/fd is a symbolic link to a file this process has open, so
        // this works only where that Linux directory exists.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds.collect(Collectors.toList())) {
                try {
                    open.append(Files.readSymbolicLink(fd)).append('\n');
                } catch (IOException closed) {
                    // the listing's own descriptor
                }
            }
        }
        return open.toString();
    }

    @Test
    void theUpdateDialogClosesWhenTheJarsAreAlreadyUpToDate() throws Exception {
        TestSupport.cleanHome();
        // Parameters of the private method: the cancel flag, the jar service and an icon, which is
        // passed as null below.
        Method verify = Starter.class.getDeclaredMethod("dialogVerifyingLatestVersion",
                AtomicBoolean.class, JarFileService.class, ImageIcon.class);
        verify.setAccessible(true);
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // the jars are up to date: the check ends at once
        JarFileService upToDate = new JarFileService() {
            @Override
            synchronized void ensureJars() {
            }
        };
        // Runs the check 200 times, giving each run 5 seconds to end. A dialog that misses the end
        // of a very short check then shows up as a thread still alive.
        for (int i = 0; i < 200; i++) {
            Thread update = new Thread(() -> {
                try {
                    verify.invoke(new Starter(), cancelled, upToDate, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            update.start();
            update.join(5000);
            assertFalse(update.isAlive(), "the dialog stayed open after start " + i);
        }
        // The dialog closing because the check finished must not count as a cancel.
        assertFalse(cancelled.get());
    }

    @Test
    void classPathToolPutsTheCachedJarsInPlaceOfSameNamedEntries() throws Exception {
        TestSupport.cleanHome();
        // The class path and System.out are process-wide, so both are saved here and restored in
        // the finally block.
        String classPath = System.getProperty("java.class.path");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.file("jars.txt", "app.jar\n".getBytes()).file("app.jar", new byte[]{1, 2, 3});
            DgStartConfiguration.get().set(DgProperties.UPDATE_URL, server.url("/"));
            // Two entries go in. /opt/other.jar has no cached counterpart and stays, while
            // /opt/old/app.jar shares its file name with the cached app.jar and is replaced by it.
            System.setProperty("java.class.path", "/opt/other.jar" + File.pathSeparator + "/opt/old/app.jar");
            System.setOut(new PrintStream(printed, true));
            JarFileService.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setProperty("java.class.path", classPath);
        }
        File cached = new File(DgCache.getFile(CachedFiles.Directories.LIBS), "app.jar");
        // Example on Unix: "/opt/other.jar:/opt/old/app.jar" is expected to print
        // "Classpath:/opt/other.jar:<libs>/app.jar", where <libs> is the absolute path of the
        // cached libs directory.
        assertEquals("Classpath:/opt/other.jar" + File.pathSeparator + cached.getAbsolutePath(), printed.toString().trim());
    }

    @Test
    void aSecondCopyIsRefusedWhileTheFirstRunsEvenAfterAGarbageCollection() throws Exception {
        int port;
        // Binds port 0 to get a free port number, then closes the socket so the launcher can use
        // that port as its listening port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DgStartConfiguration.get().set(DgProperties.LISTENING_PORT, port);
        Method checkIfRunning = Starter.class.getDeclaredMethod("checkIfRunning");
        checkIfRunning.setAccessible(true);

        // The first call finds no running copy. The second call, made after a garbage collection
        // and a pause, must still find one, so whatever the first call holds on the port has to
        // stay reachable.
        assertFalse((Boolean) checkIfRunning.invoke(null));
        System.gc();
        Thread.sleep(200);
        assertTrue((Boolean) checkIfRunning.invoke(null));
    }
}
