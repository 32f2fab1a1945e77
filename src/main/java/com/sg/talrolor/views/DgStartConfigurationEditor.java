/*
 * Builds a non-modal settings dialog over the properties registered in the DgStartConfiguration
 * singleton. The constructor adds a label and a text field for each property that has a display
 * name, and indexes the fields by property key; resetValues and save walk the full property list
 * but skip keys without a field. resetValues loads each current value as text. save parses every
 * field through its property, stops at the first invalid value and marks that field, and persists
 * the configuration only when all values were accepted. Errors from either step are shown in a red
 * label above the buttons.
 */
package com.sg.talrolor.views;

import com.sg.talrolor.utils.SwingUtils;
import com.sg.cache.configuration.property.AbstractDgProperty;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.xml.bind.PropertyException;

public class DgStartConfigurationEditor implements DisplayableView {

    private static final int INPUT_COLS = 48;
    private static final Color ERROR_COLOR = new Color(186, 56, 36);
    /**
     * Captured from a fresh field so borders can be restored after an error highlight.
     */
    private static final Border DEFAULT_BORDER = new JTextField().getBorder();

    private JDialog dialog;
    private JPanel container;
    private JLabel error;
    private JButton reset;
    private JButton save;

    private List<AbstractDgProperty> properties;
    /**
     * Keyed by property key; if two properties share a key, only the later field is read or
     * written.
     */
    private Map<String, JTextField> propertyFields;

    public DgStartConfigurationEditor() {

        dialog = new JDialog(new JFrame(), "DDM Settings Editor", false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setIconImages(SwingUtils.APP_ICONS);

        container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        dialog.getContentPane().add(container);
        container.setBorder(new EmptyBorder(12, 12, 12, 12));

        JLabel icon = new JLabel(new ImageIcon(SwingUtils.DDM_ICON));
        Box iconBox = Box.createHorizontalBox();
        iconBox.add(Box.createHorizontalGlue());
        iconBox.add(icon);
        iconBox.add(Box.createHorizontalGlue());
        container.add(iconBox);

        DgStartConfiguration configuration = DgStartConfiguration.get();
        properties = configuration.getRegisteredProperties();
        propertyFields = new HashMap<>();

        // Zero rows lets the single-column grid grow with each component added. Grid cells share
        // one height, so every spacer strut also takes a full row.
        JPanel panel = new JPanel(new GridLayout(0, 1, 8, 0));
        panel.setBorder(new EmptyBorder(8, 8, 8, 24));

        JScrollPane scrollPane = new JScrollPane(panel);
        // Only vertical scrolling is offered.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);

        for (AbstractDgProperty<?> property : properties) {

            String displayName = property.getDisplayName();
            if (displayName == null) {
                // Properties without a display name get no field and stay hidden from the editor.
                continue;
            }

            JLabel label = new JLabel(" > " + displayName);
            label.setAlignmentX(Component.LEFT_ALIGNMENT);
            label.setToolTipText(property.getHelp());

            JTextField field = new JTextField();
            field.setColumns(INPUT_COLS);
            field.setAlignmentX(Component.LEFT_ALIGNMENT);
            field.setToolTipText(property.getHelp());

            panel.add(label);
            panel.add(field);
            panel.add(Box.createVerticalStrut(8));

            propertyFields.put(property.getKey(), field);

        }

        container.add(scrollPane);
        scrollPane.getViewport().setMaximumSize(new Dimension(1280, 400));
        // The 400-pixel viewport height bounds the dialog; more rows scroll vertically.
        scrollPane.getViewport().setPreferredSize(new Dimension(540, 400));

        error = new JLabel();
        error.setAlignmentX(Component.LEFT_ALIGNMENT);
        error.setForeground(ERROR_COLOR);
        Box errorBox = Box.createVerticalBox();
        errorBox.add(Box.createVerticalStrut(8));
        errorBox.add(error);
        errorBox.add(Box.createVerticalStrut(8));
        container.add(errorBox);

        reset = new JButton("Reset");
        reset.addActionListener(e -> resetValues());
        save = new JButton("Save");
        save.addActionListener(e -> save());
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(reset);
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(save);
        buttonBox.add(Box.createHorizontalGlue());
        container.add(buttonBox);

        // Fields are filled with the current values before the dialog is first shown.
        resetValues();

    }

    /**
     * Discards edits and any error state: the message is cleared, and every field gets its normal
     * border and the configuration's current value as text.
     */
    private void resetValues() {

        DgStartConfiguration configuration = DgStartConfiguration.get();
        error.setText("");

        for (AbstractDgProperty<?> property : properties) {
            JTextField field = propertyFields.get(property.getKey());
            if (field == null) {
                continue;
            }
            field.setBorder(DEFAULT_BORDER);
            field.setText(configuration.getAsString(property));
        }

    }

    /**
     * Values are set on the configuration one by one. Those before an invalid field are therefore
     * already applied in memory when the loop returns early, though this call does not persist
     * them.
     */
    private void save() {

        DgStartConfiguration configuration = DgStartConfiguration.get();
        error.setText("");

        for (AbstractDgProperty property : properties) {
            JTextField field = propertyFields.get(property.getKey());
            if (field == null) {
                continue;
            }
            field.setBorder(DEFAULT_BORDER);
            try {
                // A PropertyException from parsing or setting the value ends the save.
                configuration.set(property, property.getValue(field.getText()));
            } catch (PropertyException e) {
                error.setText("<html><body style='width: 100%'>ERROR: invalid value for property '"
                        + property.getDisplayName() + "': <br>" + e.getCause().getMessage() + "</body></html>");
                // Only the first invalid field is marked; later fields are neither checked nor
                // set.
                field.setBorder(BorderFactory.createLineBorder(ERROR_COLOR));
                return;
            }
        }

        try {
            // Reached only when every displayed property was set without error.
            configuration.persist();
        } catch (IOException e) {
            // A persist failure is printed and shown in the dialog.
            e.printStackTrace();
            error.setText("<html><body style='width: 100%'>ERROR: the settings could not be saved: <br>"
                    + e.getMessage() + "</body></html>");
        }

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

}
