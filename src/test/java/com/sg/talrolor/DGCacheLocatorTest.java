/*
 * Runs DGCacheLocator.main while a helper thread plays the user, then checks the exit status and
 * what main prints to standard output: the chosen folder's path, or null when the dialog is left
 * with Continue.
 */
package com.sg.talrolor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DGCacheLocatorTest {

    private static String run(File pick) throws Throwable {
        Future<Object> user = TestSupport.drive(() -> {
            JDialog locator = TestSupport.window(JDialog.class, d -> TestSupport.find(d, JTextPane.class,
                    t -> t.getText().contains("choose another location")) != null);
            if (pick == null) {
                TestSupport.click(locator, "Continue");
                return;
            }
            // Clicked through invokeLater rather than invokeAndWait because the click opens a
            // modal chooser, and waiting for it would block this thread before it could find and
            // answer the chooser.
            SwingUtilities.invokeLater(() -> TestSupport.find(locator, javax.swing.JButton.class,
                    b -> b.getText().equals("Pick a directory")).doClick());
            JDialog chooserDialog = TestSupport.window(JDialog.class, d -> TestSupport.find(d, JFileChooser.class, c -> true) != null);
            JFileChooser chooser = TestSupport.find(chooserDialog, JFileChooser.class, c -> true);
            // Selection and approval run on the event thread, where Swing components must be
            // changed.
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(pick);
                chooser.approveSelection();
            });
        });
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is replaced for the whole run, and the finally block restores it even when
        // main fails.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(0, TestSupport.exitStatus(() -> DGCacheLocator.main(new String[0])));
            // the close callback prints on the event thread, after the main thread is released
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            System.setOut(out);
        }
        // Waits for the helper thread and reports its failure through the Future.
        user.get();
        return printed.toString().trim();
    }

    @Test
    void printsThePickedFolderOrNullWhenNoneIsPicked() throws Throwable {
        File picked = new File(TestSupport.cleanHome(), "picked");
        picked.mkdirs();

        assertEquals(picked.getPath(), run(picked));
        assertEquals("null", run(null));
    }
}
