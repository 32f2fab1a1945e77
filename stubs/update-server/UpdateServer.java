/*
 * Stand-in for the update server. Serves one folder over HTTP on 127.0.0.1:
 *   GET /NAME      the file's bytes (the query string is ignored)
 *   GET /NAME.md5  the MD5 of NAME, computed from the file, hash first on the line
 *   GET /jars.txt  the jars of the folder, one a line
 *   GET /          200, so that it can also stand as the DDM host
 * Anything else is 404.
 * Run: java stubs/update-server/UpdateServer.java PORT FOLDER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, folder));
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + port + "/");
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body = name.isEmpty() ? "Update server\n".getBytes(StandardCharsets.UTF_8) : content(folder, name);
        System.out.println(exchange.getRequestMethod() + " /" + name + " -> " + (body == null ? 404 : 200));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /**
     * The bytes served for the name, or null when there is no such file.
     */
    private static byte[] content(Path folder, String name) throws IOException {
        if (name.endsWith(".md5")) {
            String target = name.substring(0, name.length() - ".md5".length());
            byte[] file = content(folder, target);
            return file == null ? null : (md5(file) + "  " + target + "\n").getBytes(StandardCharsets.UTF_8);
        }
        if (name.equals("jars.txt")) {
            try (Stream<Path> files = Files.list(folder)) {
                return files.map(file -> file.getFileName().toString())
                        .filter(file -> file.endsWith(".jar"))
                        .sorted()
                        .map(file -> file + "\n")
                        .collect(Collectors.joining())
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        Path file = folder.resolve(name).normalize();
        if (!file.getParent().equals(folder) || !Files.isRegularFile(file)) {
            return null;
        }
        return Files.readAllBytes(file);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
