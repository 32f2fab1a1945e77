/*
 * Shared helpers for the tests. They cover the scratch home and its start settings file, MD5 hex
 * digests, log capture through a log4j root appender, catching System.exit through a
 * SecurityManager, running user steps on another thread, polling for windows and searching
 * component trees, and a stub HTTP server. The server keeps per-path answer queues and hit
 * counters in concurrent maps, because its handler threads and the test thread both use them.
 */
package com.sg.talrolor;

import com.sg.cache.impl.HomeDgCache;
import com.sg.cache.impl.configuration.DgStartConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.function.Executable;

/**
 * Helpers of the tests: a local HTTP server, the scratch home, and finding windows and their parts.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Empties the scratch home that the build points user.home at.
     */
    public static File cleanHome() throws IOException {
        // Deletes the whole user.home directory and creates it again empty, then returns it so
        // callers can put files in it.
        File home = new File(System.getProperty("user.home"));
        FileUtils.deleteDirectory(home);
        home.mkdirs();
        return home;
    }

    /**
     * Writes the start settings of the scratch home.
     */
    public static void writeSettings(String text) throws IOException {
        // The parent directories are created because cleanHome may have just emptied the home.
        File settings = new File(HomeDgCache.PATH, DgStartConfiguration.FILE_NAME);
        settings.getParentFile().mkdirs();
        Files.writeString(settings.toPath(), text);
    }

    /**
     * The start settings saved in the scratch home.
     */
    public static Properties savedSettings() throws IOException {
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(HomeDgCache.PATH, DgStartConfiguration.FILE_NAME).toPath())) {
            saved.load(reader);
        }
        return saved;
    }

    /**
     * Returns lower-case hex with two digits per byte, 32 characters for an MD5. Formatting a
     * negative byte with %02x gives its unsigned value, so -1 becomes "ff".
     */
    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Everything logged from now on.
     */
    public static StringWriter captureLog() {
        StringWriter log = new StringWriter();
        // "%m%n" writes only the message, one per line. The appender stays attached to the root
        // logger, so each returned writer keeps receiving everything logged after the call.
        Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m%n"), log));
        return log;
    }

    /**
     * Runs a program's main on this thread and returns the status it exits with (-1: none).
     */
    public static int exitStatus(Executable main) throws Throwable {
        // Stays -1 if main returns without calling System.exit.
        AtomicInteger status = new AtomicInteger(-1);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only exit is intercepted. checkExit records the
        // code and then throws, which unwinds main up to the catch below instead of stopping the
        // JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status.set(code);
                throw new SecurityException("exit " + code);
            }
        });
        try {
            main.execute();
        } catch (SecurityException exited) {
            // the program called System.exit
        } finally {
            // The previous manager is restored even when main throws something else.
            System.setSecurityManager(previous);
        }
        return status.get();
    }

    /**
     * Runs the steps on another thread, as a user acting on the windows.
     */
    public static Future<Object> drive(Executable steps) {
        // A checked Throwable is wrapped in an Exception so that the Callable may throw it.
        // Future.get then reports it as the cause of an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(() -> {
            try {
                steps.execute();
            } catch (Throwable t) {
                throw new Exception(t);
            }
            return null;
        });
    }

    /**
     * Looks the field up only on the owner's exact class, because getDeclaredField does not search
     * superclasses. The value is cast without a check to whatever type the caller expects.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Waits for a showing window that matches.
     */
    public static <T extends Window> T window(Class<T> type, Predicate<T> match) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, which is about 10 seconds. It returns the first
        // showing window of the type that matches.
        for (int i = 0; i < 200; i++) {
            Optional<T> found = Arrays.stream(Window.getWindows()).filter(type::isInstance).map(type::cast)
                    .filter(w -> w.isShowing() && match.test(w)).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window of " + type.getSimpleName());
    }

    /**
     * The first component of the type under the container that matches.
     */
    public static <T extends Component> T find(Container container, Class<T> type, Predicate<T> match) {
        // Depth first: each child is tested before its own descendants and before the next
        // sibling. Returns null when nothing matches.
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Container container, String text) throws Exception {
        // Clicks the first button whose text is exactly the given text. invokeAndWait returns only
        // after the click's listeners have run on the event thread.
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Answers each path with the answers given to it in turn, the last one again and again; 404
     * for any other path. Counts the requests of each path.
     */
    public static class Server implements AutoCloseable {

        private final HttpServer server;
        private final Map<String, Deque<Object[]>> answers = new ConcurrentHashMap<>();
        private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        public Server() throws IOException {
            // Port 0 on the loopback address picks a free port. A backlog of 0 leaves the queue
            // length to the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The single "/" context receives every path, so unknown paths reach this handler too.
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The hit is counted before answering, so requests that get 404 are counted as
                // well.
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                Deque<Object[]> queue = answers.get(path);
                // With no queue the answer is 404 with an empty body. With more than one queued
                // answer, poll removes the head; the last one is only peeked and so repeats.
                // Example: answering / with 407 then 200 gives 407, 200, 200, and so on.
                Object[] answer = queue == null ? new Object[]{404, new byte[0]}
                        : queue.size() > 1 ? queue.poll() : queue.peek();
                byte[] body = (byte[]) answer[1];
                // For HttpExchange, a length of -1 means no response body, which is what an empty
                // body needs.
                exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }

        public Server answer(String path, int status, String body) {
            return answer(path, status, body.getBytes(StandardCharsets.UTF_8));
        }

        public Server answer(String path, int status, byte[] body) {
            // Appends at the tail, so answers are given in the order they were added.
            answers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Object[]{status, body});
            return this;
        }

        /**
         * Serves the file and its MD5 line, as the update server does.
         */
        public Server file(String name, byte[] content) throws Exception {
            // The old queues are dropped so that the new content replaces the previous content
            // instead of waiting behind it. The .md5 answer has the form "<hex>  <name>" followed
            // by a newline.
            answers.remove("/" + name);
            answers.remove("/" + name + ".md5");
            answer("/" + name, 200, content);
            return answer("/" + name + ".md5", 200, md5(content) + "  " + name + "\n");
        }

        public int hits(String path) {
            AtomicInteger count = hits.get(path);
            return count == null ? 0 : count.get();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
