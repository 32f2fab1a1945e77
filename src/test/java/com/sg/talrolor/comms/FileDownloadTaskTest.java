package com.sg.talrolor.comms;

import com.sg.talrolor.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class FileDownloadTaskTest {

    @Test
    void downloadsOnlyWhatTheServersMd5SaysHasChanged() throws Exception {
        File dir = new File(TestSupport.cleanHome(), "lib");
        File local = new File(dir, "a.jar");
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.file("a.jar", new byte[]{1, 2, 3});
            String url = server.url("/a.jar");

            assertEquals(FileDownloadTaskStatus.DOWNLOADED, new FileDownloadTask(url, "text/html", local, true).call());
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(local.toPath()));
            assertEquals(FileDownloadTaskStatus.IDENTICAL, new FileDownloadTask(url, "text/html", local, true).call());

            server.file("a.jar", new byte[]{4, 5});
            assertEquals(FileDownloadTaskStatus.DOWNLOADED, new FileDownloadTask(url, "text/html", local, true).call());
            assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(local.toPath()));
            assertEquals(2, server.hits("/a.jar"));

            server.answer("/b.jar", 200, "no md5");
            File b = new File(dir, "b.jar");
            assertEquals(FileDownloadTaskStatus.MD5_MISSING, new FileDownloadTask(server.url("/b.jar"), "text/html", b, true).call());
            assertFalse(b.exists());
            assertEquals(FileDownloadTaskStatus.ERROR,
                    new FileDownloadTask(server.url("/c.jar"), "text/html", new File(dir, "c.jar"), false).call());
        }
    }
}
