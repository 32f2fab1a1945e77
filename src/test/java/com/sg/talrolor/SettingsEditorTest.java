/*
 * Drives the settings editor dialog end to end. The settings file is seeded with two values; the
 * dialog must show them along with defaults, refuse an invalid -Xmx value with an error label and
 * a LineBorder, restore the value on Reset, and save a valid value. main runs on the test thread
 * under exitStatus, while TestSupport.drive plays the user on another thread.
 */
package com.sg.talrolor;

import java.awt.Container;
import java.util.Properties;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsEditorTest {

    /**
     * The field under the label of the property's display name.
     */
    private static JTextField field(JDialog dialog, String displayName) {
        // Finds the label whose text is " > " plus the display name, for example " > Update URL",
        // and returns the component right after it in the same parent. This works only while the
        // layout places each field directly after its label.
        JLabel label = TestSupport.find(dialog, JLabel.class, l -> (" > " + displayName).equals(l.getText()));
        Container panel = label.getParent();
        for (int i = 0; i < panel.getComponentCount(); i++) {
            if (panel.getComponent(i) == label) {
                return (JTextField) panel.getComponent(i + 1);
            }
        }
        throw new AssertionError(displayName);
    }

    @Test
    void editorShowsTheSavedSettingsRefusesAnInvalidValueResetsAndSaves() throws Throwable {
        TestSupport.cleanHome();
        TestSupport.writeSettings("updateUrl=http\\://127.0.0.1\\:8765/\nmainClassName=app.Main\n");

        Future<Object> user = TestSupport.drive(() -> {
            JDialog dialog = TestSupport.window(JDialog.class, d -> TestSupport.find(d, JTextField.class, f -> true) != null);
            JTextField xmx = field(dialog, "Maximum memory (-Xmx)");
            assertEquals("http://127.0.0.1:8765/", field(dialog, "Update URL").getText());
            // xmx and the listening port are not in the seeded file, so 1024m and 65132 must be
            // defaults the editor supplies.
            assertEquals("1024m", xmx.getText());
            assertEquals("65132", field(dialog, "Listening port").getText());

            SwingUtilities.invokeAndWait(() -> xmx.setText("2g"));
            TestSupport.click(dialog, "Save");
            // The error label is recognised by its HTML text.
            JLabel error = TestSupport.find(dialog, JLabel.class, l -> l.getText() != null && l.getText().startsWith("<html>"));
            assertTrue(error.getText().contains("expected a number of megabytes"), error.getText());
            assertTrue(xmx.getBorder() instanceof LineBorder);
            // The refused value is not written: the saved file still has no xmx key.
            assertFalse(TestSupport.savedSettings().containsKey("xmx"));

            TestSupport.click(dialog, "Reset");
            assertEquals("1024m", xmx.getText());
            // Reset puts back 1024m and empties the error text.
            assertEquals("", error.getText());

            SwingUtilities.invokeAndWait(() -> xmx.setText("2048m"));
            TestSupport.click(dialog, "Save");
            // A valid value removes the LineBorder that marked the field.
            assertFalse(xmx.getBorder() instanceof LineBorder);
            // Disposing the dialog lets main finish, with exit status 0 expected below.
            SwingUtilities.invokeAndWait(dialog::dispose);
        });

        int status = TestSupport.exitStatus(() -> SettingsEditor.main(new String[0]));

        user.get();
        assertEquals(0, status);
        Properties saved = TestSupport.savedSettings();
        assertEquals("2048m", saved.getProperty("xmx"));
        // Saving keeps the seeded settings next to the new xmx value.
        assertEquals("http://127.0.0.1:8765/", saved.getProperty("updateUrl"));
        assertEquals("app.Main", saved.getProperty("mainClassName"));
    }
}
