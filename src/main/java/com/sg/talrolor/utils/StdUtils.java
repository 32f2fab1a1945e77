/*
 * Redirects the process's standard output and error into one log file, at most once per run as
 * tracked by a static flag. The cache directory from DgCache is prepared first: a regular file at
 * its path is deleted, and a missing directory is created. If creating the directory fails, the
 * log goes to stdO.log in the working directory. Setup messages are buffered and written after
 * redirection, and any I/O failure, or failure to create the file, exits with status 2.
 */
package com.sg.talrolor.utils;

import com.sg.cache.impl.DgCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class StdUtils {

    private static boolean stdOPrepared = false;

    public static void prepareStdO() {

        if (stdOPrepared) {
            return;
        }

        try {

            File cacheDir = DgCache.get().cacheDir();
            String toLog = "";
            File stdOF = new File(cacheDir, "stdO.log");
            if (cacheDir.exists() && cacheDir.isFile()) {
                toLog += "Deleting regular file " + cacheDir + " with success: " + cacheDir.delete();
                toLog += System.lineSeparator();
            }

            if (!cacheDir.exists()) {
                boolean success = cacheDir.mkdir();
                toLog += "Creating new directory " + cacheDir + " with success: " + success;
                toLog += System.lineSeparator();
                if (!success) {
                    stdOF = new File("stdO.log");
                }
            }

            if (!stdOF.exists()) {
                if (!stdOF.createNewFile()) {
                    System.err.println("Could not create " + stdOF);
                    System.exit(2);
                }
            }

            toLog += "Using stdOF file " + stdOF;
            toLog += System.lineSeparator();

            // The stream overwrites any earlier log content.
            FileOutputStream stdO = new FileOutputStream(stdOF);
            System.setOut(new PrintStream(stdO));
            System.setErr(new PrintStream(stdO));

            System.out.print(toLog);
            stdOPrepared = true;

        } catch (IOException e) {
            e.printStackTrace();
            System.exit(2);
        }

    }
}
