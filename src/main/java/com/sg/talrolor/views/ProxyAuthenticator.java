/*
 * Asks the user for proxy credentials whenever java.net requests them through this Authenticator.
 * getPasswordAuthentication logs the requesting protocol and site, and shows the proxy host and
 * port from ProxyUtils. It then blocks in SwingUtils.displayAndLock until the modal dialog closes.
 * Enter in either field, or the OK button, hides and disposes the dialog, which releases the wait
 * and then runs the callback given at construction. The typed username and password are returned,
 * with the password field cleared and the username kept for the next prompt.
 */
package com.sg.talrolor.views;

import com.sg.talrolor.utils.ProxyUtils;
import com.sg.talrolor.utils.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyAuthenticator extends Authenticator implements DisplayableView {

	private static Log log = LogFactory.getLog(ProxyAuthenticator.class);

	/**
	 * Run after every close of the dialog, and also directly if showing it fails.
	 */
	private Runnable authenticationCallback;

	private JDialog dialog;

	private JLabel proxyHostLabel;
	private JTextField usernameField;
	private JPasswordField passwordField;
	private JButton okButton;

	public ProxyAuthenticator(Runnable authenticationCallback) {
		this(authenticationCallback, "");
	}

	public ProxyAuthenticator(Runnable authenticationCallback, String username) {

		this.authenticationCallback = authenticationCallback;

		// The dialog is modal, so setVisible blocks until it closes; its owner is a new frame that
		// carries the title.
		dialog = new JDialog(new JFrame("DDM Proxy Authenticator"), true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setIconImages(SwingUtils.APP_ICONS);

		proxyHostLabel = new JLabel();
		usernameField = new JTextField(20);
		passwordField = new JPasswordField(20);
		okButton = new JButton("OK");

		JLabel mainLabel = new JLabel("Please enter your proxy credentials: ");
		JLabel userLabel = new JLabel("Username: ");
		JLabel passwordLabel = new JLabel("Password: ");

		JPanel container = new JPanel();
		// Five rows, one per component added below.
		container.setLayout(new GridLayout(5, 1));
		dialog.getContentPane().add(container);
		proxyHostLabel.setForeground(new Color(90, 90, 90));
		container.setBorder(new EmptyBorder(12, 12, 12, 12));
		mainLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		container.add(mainLabel);
		container.add(proxyHostLabel);

		JPanel userPanel = new JPanel();
		userPanel.add(userLabel);
		userPanel.add(usernameField);
		userPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		container.add(userPanel);

		JPanel passwordPanel = new JPanel();
		passwordPanel.add(passwordLabel);
		passwordPanel.add(passwordField);
		passwordPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		container.add(passwordPanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		container.add(buttonPanel);

		// Disposing fires windowClosed, which runs the onClose passed to display.
		ActionListener listener = e -> {
			dialog.setVisible(false);
			dialog.dispose();
		};

		usernameField.addActionListener(listener);
		passwordField.addActionListener(listener);
		okButton.addActionListener(listener);

		usernameField.setText(username);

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

	@Override
	public PasswordAuthentication getPasswordAuthentication() {

		log.info("Proxy:getRequestingProtocol:" + getRequestingProtocol());
		log.info("Proxy:getRequestingSite:" + getRequestingSite());

		proxyHostLabel.setText("Proxy: " + ProxyUtils.getProxyHost() + ":" + ProxyUtils.getProxyPort());

		// Returns only after the dialog has closed, so the fields below hold what the user
		// entered.
		SwingUtils.displayAndLock(this, authenticationCallback);

		char[] password = passwordField.getPassword();
		String username = usernameField.getText();
		// Clearing the password means the next prompt starts without it, while the username stays
		// filled in.
		passwordField.setText("");

		return new PasswordAuthentication(username, password);

	}

}
