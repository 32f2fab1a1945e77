/*
 * Shows a non-modal dialog that explains, per REASON, why another cache location may be needed,
 * and lets the user pick a directory. The directory chooser starts at the given default path,
 * which is created if missing, or at HomeDgCache.PATH when creating it fails. Approving or
 * cancelling the chooser, or pressing Continue, disposes the dialog, which fires the close
 * callback registered in display. The caller then reads getPickedFile, which stays null unless a
 * directory was approved.
 */
package com.sg.talrolor.views;

import com.sg.talrolor.utils.SwingUtils;
import com.sg.cache.DgCacheUtils;
import com.sg.cache.impl.HomeDgCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class CacheLocator implements DisplayableView {

    public enum REASON {
        /**
         * Both messages are built once, when the enum is initialised, so the threshold and the
         * environment variable are read at that point.
         */
        DISK_SIZE("We detected less than " + DgCacheUtils.remoteCacheThresholdInMb()
                + " available in your cache directory.\n\nWould you like to choose another location to store DDM files?"),
        ROAMING("We detected a roaming profile configuration in " + System.getenv("USERDOMAIN_roamingprofile")
                + "\n\nWould you like to pick a directory according to this configuration for the cache directory?");

        String message;

        REASON(String message) {
            this.message = message;
        }

    }

    private JDialog dialog;
    private JPanel container;
    private JFileChooser fileChooser;
    private File pickedFile;

    public CacheLocator(REASON reason) {
        this(reason, HomeDgCache.PATH);
    }

    public CacheLocator(REASON reason, final String defaultPath) {

        dialog = new JDialog(new JFrame(), "DDM Optimizer", false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setIconImages(SwingUtils.APP_ICONS);

        container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        dialog.getContentPane().add(container);
        container.setBorder(new EmptyBorder(12, 12, 12, 12));

        JTextPane message = new JTextPane();
        message.setText(reason.message);
        message.setAlignmentX(Component.LEFT_ALIGNMENT);
        message.setBackground(container.getBackground());
        message.setBorder(new EmptyBorder(12, 12, 12, 12));
        // Disabling the pane makes the message read-only, and the disabled text colour keeps it
        // legible.
        message.setEnabled(false);
        message.setDisabledTextColor(new Color(90, 90, 90));
        container.add(message);

        File f = new File(defaultPath);
        if (!f.exists()) {

            if (!f.mkdirs()) {
                // The fallback is set as-is, with no existence check or creation.
                f = new File(HomeDgCache.PATH);
            }
        }
        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setSelectedFile(f);

        JButton openFC = new JButton("Pick a directory");
        openFC.setAlignmentX(Component.LEFT_ALIGNMENT);
        openFC.addActionListener(e -> {
            pickADirectory();
        });
        JButton close = new JButton("Continue");
        close.setAlignmentX(Component.LEFT_ALIGNMENT);
        close.addActionListener(e -> {
            // Disposing fires windowClosed, which runs the onClose given to display.
            dialog.dispose();
            dialog.setVisible(false);
        });

        container.add(openFC);
        container.add(close);
    }

    private void pickADirectory() {

        // showOpenDialog is modal and blocks until the chooser closes; each call replaces any
        // earlier pick.
        int action = fileChooser.showOpenDialog(container);
        if (action == JFileChooser.APPROVE_OPTION) {
            pickedFile = fileChooser.getSelectedFile();
        } else {
            pickedFile = null;
        }

        // Closing the main dialog right after the choice means one pick, approved or not, ends the
        // whole prompt.
        dialog.setVisible(false);
        dialog.dispose();

    }

    @Override
    public void display(Runnable onClose) {
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                onClose.run();
            }
        });
        dialog.setVisible(true);
    }

    /**
     * Null when nothing was approved, or before any pick.
     */
    public File getPickedFile() {
        return pickedFile;
    }

}
