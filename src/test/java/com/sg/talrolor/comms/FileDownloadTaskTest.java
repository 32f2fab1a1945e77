/*
 * Checks the status FileDownloadTask returns against the stub server. DOWNLOADED is expected when
 * the local file is missing or its MD5 differs, IDENTICAL when it matches, MD5_MISSING when the
 * .md5 path gives 404, and ERROR when the file itself is missing. A second test serves a response
 * that ends early: the call must throw IOException and leave the earlier local file whole.
 */
package com.sg.talrolor.comms;

import com.sg.talrolor.TestSupport;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FileDownloadTaskTest {

    @Test
    void downloadsOnlyWhatTheServersMd5SaysHasChanged() throws Exception {
        // The lib directory is not created here; the first download must succeed without it.
        File dir = new File(TestSupport.cleanHome(), "lib");
        File local = new File(dir, "a.jar");
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.file("a.jar", new byte[]{1, 2, 3});
            String url = server.url("/a.jar");

            assertEquals(FileDownloadTaskStatus.DOWNLOADED, new FileDownloadTask(url, "text/html", local, true).call());
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(local.toPath()));
            // Same content on the server, so nothing is fetched. The count of 2 below confirms
            // that only the two DOWNLOADED calls fetched the file.
            assertEquals(FileDownloadTaskStatus.IDENTICAL, new FileDownloadTask(url, "text/html", local, true).call());

            server.file("a.jar", new byte[]{4, 5});
            assertEquals(FileDownloadTaskStatus.DOWNLOADED, new FileDownloadTask(url, "text/html", local, true).call());
            assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(local.toPath()));
            assertEquals(2, server.hits("/a.jar"));

            // b.jar itself has content, but no .md5 was queued, so that path answers 404. Nothing
            // may be written locally.
            server.answer("/b.jar", 200, "no md5");
            File b = new File(dir, "b.jar");
            assertEquals(FileDownloadTaskStatus.MD5_MISSING, new FileDownloadTask(server.url("/b.jar"), "text/html", b, true).call());
            assertFalse(b.exists());
            // c.jar was never served, so the file request itself gets 404.
            assertEquals(FileDownloadTaskStatus.ERROR,
                    new FileDownloadTask(server.url("/c.jar"), "text/html", new File(dir, "c.jar"), false).call());
        }
    }

    @Test
    void aDownloadCutShortKeepsTheLocalFileWhole() throws Exception {
        File local = new File(TestSupport.cleanHome(), "a.jar");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        // A raw socket is used because the reply below has to break the HTTP rules, which the stub
        // server cannot do.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket client = server.accept()) {
                    // Reads the request once, then announces 1000 bytes but sends only 4 and
                    // closes the connection. The client therefore reaches end of stream before the
                    // body is complete.
                    client.getInputStream().read(new byte[1000]);
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n4567".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            answer.start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/a.jar";

            assertThrows(IOException.class, () -> new FileDownloadTask(url, null, local, false).call());
            answer.join();
        }
        // The original three bytes are still there, so a failed download does not overwrite the
        // local file.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(local.toPath()));
    }
}
