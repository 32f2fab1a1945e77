/*
 * Shows a non-modal summary dialog listing each DGReport's name beside an up or down icon chosen
 * by isOk. When hasFailures is set, the constructor also writes all reports to a time-stamped text
 * file in the cache's reports directory, or in the user home directory if that directory cannot be
 * obtained. It then shows a help message chosen by noHosts, together with the file path and a
 * button that opens the file. If writing fails, a warning takes the path's place and no button is
 * added. The report rows are added to the grid only in display, and the OK button disposes the
 * dialog, which fires onClose.
 */
package com.sg.talrolor.views;

import com.sg.talrolor.Starter;
import com.sg.talrolor.report.DGReport;
import com.sg.talrolor.utils.SwingUtils;
import com.sg.cache.CachedFiles;
import com.sg.cache.impl.DgCache;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class ReportSummary implements DisplayableView {

	private static final String DEFAULT_FAILURE_MESSAGE = "One or more reports failed.\n"
			+ "Please contact Acme Genomics.\n\n" + "Attaching reports to your request will help us\n"
			+ "solve the problem quicker.";

	private static final String NO_HOSTS_MESSAGE = "Acme DDM wasn't able to connect to the server.\n\n"
			+ "Please make sure that you have access to internet\n" + "and that your proxy/firewall is correctly configured.";

	private List<DGReport> reports;
	private boolean hasFailures;
	private boolean noHosts;

	private JDialog dialog;
	private JPanel container;
	private JPanel reportsContainer;

	private Image iconOk;
	private Image iconKo;

	public ReportSummary(List<DGReport> reports, boolean hasFailures, boolean noHosts) {

		this.reports = reports;
		this.hasFailures = hasFailures;
		this.noHosts = noHosts;

		// A null owner leaves the dialog without a parent frame.
		dialog = new JDialog((JFrame) null, "DDM Report Summary", false);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setIconImages(SwingUtils.APP_ICONS);

		container = new JPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
		dialog.getContentPane().add(container);
		container.setBorder(new EmptyBorder(12, 12, 12, 12));

		JLabel reportsTitle = new JLabel("Reports list:");
		Font defaultFont = reportsTitle.getFont();
		// Bold, two points larger than the label's default font.
		Font boldFont = new Font(defaultFont.getName(), Font.BOLD, defaultFont.getSize() + 2);
		reportsTitle.setFont(boldFont);
		reportsTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
		container.add(reportsTitle);

		// One row per report and two columns, name and icon; three reports give a three-by-two
		// grid.
		reportsContainer = new JPanel(new GridLayout(reports.size(), 2, 12, 12));

		reportsContainer.setBorder(new EmptyBorder(12, 12, 12, 12));
		reportsContainer.setAlignmentX(Component.LEFT_ALIGNMENT);
		container.add(reportsContainer);

		URL ok = this.getClass().getClassLoader().getResource("server_up.png");
		URL ko = this.getClass().getClassLoader().getResource("server_down.png");

		// These checks run only when assertions are enabled.
		assert ok != null;
		assert ko != null;

		// Both icons are scaled to 20 by 20 pixels.
		iconOk = new ImageIcon(ok).getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);
		iconKo = new ImageIcon(ko).getImage().getScaledInstance(20, 20, Image.SCALE_SMOOTH);

		if (hasFailures) {

			JTextPane message = new JTextPane();
			String messageContent = noHosts ? NO_HOSTS_MESSAGE : DEFAULT_FAILURE_MESSAGE;

			messageContent += "\n\n";
			JButton openFile;
			File tmpReported;
			// The name carries the current day, month, year, hour, minute and second from
			// getDateString.
			String reportFilename = "DDM-Report-" + getDateString() + ".txt";

			try {
				tmpReported = new File(DgCache.getFile(CachedFiles.Directories.REPORTS), reportFilename);
			}
			// Fall back to the user home directory when the reports directory is unavailable
			catch (IOException e) {
				tmpReported = new File(System.getProperty("user.home") + "/" + reportFilename);
			}
			// tmpReported is assigned in two branches, so a final copy is needed for the listener
			// lambda to capture it.
			final File reportFile = tmpReported;

			try {
				saveReports(reportFile);

				messageContent += "File created: \n" + reportFile;

				openFile = new JButton("Open report file...");
				openFile.setHorizontalAlignment(SwingConstants.CENTER);
				openFile.addActionListener(e -> {
					try {
						Desktop.getDesktop().open(reportFile);
					} catch (IOException ex) {
						Starter.log.error(ex);
					}
				});

			} catch (IOException ioe) {
				Starter.log.error(ioe);
				messageContent += "WARNING: could not save report file " + reportFile;
				// A null button tells the code below to add no open action.
				openFile = null;
			}

			message.setText(messageContent + "\n");
			message.setAlignmentX(Component.LEFT_ALIGNMENT);
			message.setBackground(container.getBackground());
			message.setBorder(new EmptyBorder(12, 12, 12, 12));
			message.setEnabled(false);
			message.setDisabledTextColor(new Color(90, 90, 90));
			container.add(message);

			if (openFile != null) {
				container.add(openFile);
			}

		}

		JButton close = new JButton("OK");
		close.setHorizontalAlignment(JButton.CENTER);
		// Disposing fires windowClosed, which runs the onClose given to display.
		close.addActionListener(e -> {
			dialog.dispose();
		});
		container.add(close);

	}

	@Override
	public void display(Runnable onClose) {

		// With no reports the method returns before showing the dialog or registering onClose.
		if (reports == null) {
			return;
		}

		// Each report fills one grid row: its name, then its status icon.
		for (DGReport report : reports) {
			reportsContainer.add(new JLabel(report.getName()));
			reportsContainer.add(new JLabel(new ImageIcon(report.isOk() ? iconOk : iconKo)));

		}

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
	 * Replaces any existing file: it is deleted and recreated, and failure at either step throws
	 * IOException. Each report's toString is followed by two line separators, and the text is
	 * encoded with the platform default charset.
	 */
	private void saveReports(File out) throws IOException {
		if (out.exists()) {
			if (!out.delete()) {
				throw new IOException("File " + out.getPath() + " could not be deleted.");
			}
		}

		if (!out.createNewFile()) {
			throw new IOException("Could not create new file " + out.getPath());
		}

		StringBuilder builder = new StringBuilder();

		for (DGReport report : reports) {
			builder.append(report.toString()).append(System.lineSeparator()).append(System.lineSeparator());
		}

		try (FileOutputStream fos = new FileOutputStream(out)) {
			fos.write(builder.toString().getBytes());
		}

	}

	private String getDateString() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the added one; fields are not zero-padded.
		return "" + c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR) + "-" + c.get(Calendar.HOUR_OF_DAY) + "h" + c.get(Calendar.MINUTE) + "m"
				+ c.get(Calendar.SECOND);
	}

	/**
	 * True while the dialog is shown.
	 */
	public boolean isVisible() {
		return dialog.isVisible();
	}

}
