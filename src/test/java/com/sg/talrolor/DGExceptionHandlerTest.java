/*
 * Installs DGExceptionHandler as the default handler and lets a thread die with an exception. It
 * then checks that the error dialog appears, that the message reaches the log, and that the
 * process would exit with status 1.
 */
package com.sg.talrolor;

import com.sg.talrolor.handler.DGExceptionHandler;

import java.io.StringWriter;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DGExceptionHandlerTest {

    @Test
    void anUncaughtExceptionIsLoggedShownAndEndsTheProcessWithStatusOne() throws Throwable {
        StringWriter log = TestSupport.captureLog();
        // The helper starts before the failing thread so that it is already waiting when the
        // dialog shows.
        Future<Object> user = TestSupport.drive(() -> {
            JDialog dialog = TestSupport.window(JDialog.class, d -> TestSupport.find(d, JOptionPane.class,
                    pane -> String.valueOf(pane.getMessage()).contains("unknown error")) != null);
            TestSupport.click(dialog, "OK");
        });

        Thread.setDefaultUncaughtExceptionHandler(new DGExceptionHandler());
        int status = TestSupport.exitStatus(() -> {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("broken start");
            });
            thread.start();
            // join keeps exitStatus waiting until the handler has run on the dying thread.
            thread.join();
        });

        user.get();
        assertEquals(1, status);
        assertTrue(log.toString().contains("broken start"));
    }
}
