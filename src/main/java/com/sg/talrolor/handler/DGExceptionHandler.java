/*
 * Handles any throwable that escapes a thread: it prints and logs it, shows a generic modal error
 * dialog with no parent window, then ends the whole JVM with exit status 1.
 */
package com.sg.talrolor.handler;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DGExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final Log LOG = LogFactory.getLog(DGExceptionHandler.class);

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		e.printStackTrace();
		LOG.error(e,e);
		JOptionPane.showMessageDialog(null, "An unknown error happened. Please contact our support.", "SOPHiA DDM",
				JOptionPane.ERROR_MESSAGE);
		System.exit(1);
	}
}
