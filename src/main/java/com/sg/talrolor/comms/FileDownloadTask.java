/*
 * Fetches a remote file into a local path and reports the outcome as a FileDownloadTaskStatus.
 * When onlyIfNewer is set, call first reads the remote .md5 sidecar and compares its first token
 * with the local file's MD5 hex digest, skipping the download on a match. downloadLatestFile
 * writes into a .part file, checks the byte count against Content-Length, then moves it over the
 * target. The .part file is deleted in a finally block either way. The class is both a JavaFX Task
 * and a Callable, with call as its single entry point.
 */
package com.sg.talrolor.comms;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileDownloadTask extends Task<FileDownloadTaskStatus> implements Callable<FileDownloadTaskStatus> {


    private final static Log log = LogFactory.getLog(FileDownloadTask.class.getName());
    private final static int DEFAULT_CONNECT_TIMEOUT = 10000;
    private final static int DEFAULT_READ_TIMEOUT = 20000;
    /**
     * One mebibyte, used for both the sidecar read and the download read buffer.
     */
    private final static int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    private final int bufferSize = DEFAULT_BUFFER_SIZE;
    private final File localFile;
    private final String urlToRead;
    private final String params;

    private final boolean onlyIfNewer;

    public FileDownloadTask(final String urlToRead, final String params, final File localFile, boolean onlyIfNewer) {
        this.localFile = localFile;
        this.urlToRead = urlToRead;
        this.params = params;
        this.onlyIfNewer = onlyIfNewer;
    }


    @Override
    public FileDownloadTaskStatus call() throws IOException {

        if (onlyIfNewer) {
            try {
                //first check if file is identical on the remote side md5sum
                String md5Remote = retrieveMd5Remote();

                // When there is no local file, a marker string that is not a hex digest is
                // compared instead, so the download goes ahead. A failed checksum gives null,
                // which also never matches.
                String md5Current = localFile.exists() ? this.checksum(localFile) : "not-found";

                log.debug(String.format("got md5 of file %s as %s ", urlToRead, md5Current + "," + md5Remote + " " + md5Remote.equals(md5Current)));

                if (md5Remote.equals(md5Current)) { //we have the same file
                    log.info(String.format("skipping identical file %s", urlToRead));
                    return FileDownloadTaskStatus.IDENTICAL;
                }
            } catch (FileNotFoundException e) {
                //we could not get md5, skip update
                log.error("Could not get md5 for the file " + urlToRead, e);
                // A missing sidecar skips the download altogether. Other I/O errors are not caught
                // here and propagate to the caller.
                return FileDownloadTaskStatus.MD5_MISSING;
            }
        }
        return this.downloadLatestFile();
    }

    private String retrieveMd5Remote() throws IOException {
        // The sidecar is the file URL with .md5 appended; params are not added, and redirects are
        // not followed.
        URL urlMD5 = new URL(urlToRead + ".md5");
        HttpURLConnection conn = (HttpURLConnection) urlMD5.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("GET");
        conn.setUseCaches(false);
        conn.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
        conn.setDoInput(true);
        try (InputStream remoteContentStream = conn.getInputStream()) {
            final byte[] buffer = new byte[this.bufferSize];
            int sizeOfChunk;
            try (OutputStream md5Out = new ByteArrayOutputStream(100)) {
                while ((sizeOfChunk = remoteContentStream.read(buffer)) != -1) {
                    md5Out.write(buffer, 0, sizeOfChunk);
                }
                // Only the text before the first space is kept, so a body like "abc123 lib.jar"
                // yields abc123.
                return md5Out.toString().split(" ")[0];
            }
        }
    }

    private FileDownloadTaskStatus downloadLatestFile() throws IOException {
        URL url;
        log.info(String.format("Downloading updated file %s vs %s", urlToRead, localFile.getAbsolutePath()));
        // Non-empty params become the query string; for example params a=1 gives urlToRead?a=1.
        if (StringUtils.isNotEmpty(this.params)) {
            url = new URL(this.urlToRead + "?" + this.params);
        } else {
            url = new URL(this.urlToRead);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // the target directory must exist before the local file is opened
        File dir = this.localFile.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }

        // the download goes to a side file that replaces the local one only once it is complete
        File partFile = new File(this.localFile.getPath() + ".part");
        try (InputStream remoteContentStream = conn.getInputStream();
             OutputStream localFileStream = new FileOutputStream(partFile)
        ) {
            // getContentLength returns -1 when the length is unknown, which turns off the length
            // check below.
            long fileSize = conn.getContentLength();

            log.debug(String.format("Size of file to download is %s", fileSize));

            final byte[] buffer = new byte[this.bufferSize];
            int amountComplete = 0;
            int sizeOfChunk;
            boolean debugEnabled = log.isDebugEnabled();

            while ((sizeOfChunk = remoteContentStream.read(buffer)) != -1) {
                localFileStream.write(buffer, 0, sizeOfChunk);
                amountComplete += sizeOfChunk;
                if (debugEnabled) {
                    // The percentage is truncated; for example 512 of 2048 bytes logs 25.
                    log.debug(String.format("Downloaded %s of %s bytes (%d) for file %s",
                            amountComplete, fileSize, (int) (((double) amountComplete / fileSize) * 100), this.localFile.getName()));
                }
            }
            // a connection that closes early ends the stream as if the file were complete
            if (fileSize >= 0 && amountComplete != fileSize) {
                throw new IOException(String.format("Download of %s ended after %s of %s bytes", urlToRead, amountComplete, fileSize));
            }
            // Closed before the move so all bytes are written and the file handle is released; the
            // automatic close at the end of the try then does nothing more.
            localFileStream.close();
            // REPLACE_EXISTING lets the new file overwrite an older local copy in one step.
            Files.move(partFile.toPath(), this.localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.debug(String.format("Downloading of file %s to %s completed successfully", this.urlToRead, this.localFile.getAbsolutePath()));
            return FileDownloadTaskStatus.DOWNLOADED;
        }catch (FileNotFoundException e) {
            log.error("Could not get:"+urlToRead, e);
            // Only FileNotFoundException maps to ERROR; other I/O failures, including the length
            // mismatch above, propagate to the caller.
            return FileDownloadTaskStatus.ERROR;
        } finally {
            // After a successful move the .part file no longer exists, so this only removes
            // leftovers from failed or short downloads.
            Files.deleteIfExists(partFile.toPath());
        }
    }

    /**
     * Returns the file's MD5 as lowercase hex, or null when reading or hashing throws.
     */
    private String checksum(final File file) {

        try (InputStream fin = new BufferedInputStream(new FileInputStream(file))) {
            final MessageDigest md5er = MessageDigest.getInstance("MD5");
            final byte[] buffer = new byte[1024];
            int read;
            do {
                read = fin.read(buffer);
                if (read > 0)
                    md5er.update(buffer, 0, read);
            } while (read != -1);
            byte[] digest = md5er.digest();
            if (digest == null) {
                return null;
            }
            StringBuilder strDigest = new StringBuilder();
            for (byte aDigest : digest) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading one,
                // giving two zero-padded digits. For example, byte 0x0a gives 266, which is 10a,
                // which becomes 0a.
                strDigest.append(Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1).toLowerCase());
            }

            return strDigest.toString();
        } catch (Exception e) {
            log.error(e);
            return null;
        }

    }
}
