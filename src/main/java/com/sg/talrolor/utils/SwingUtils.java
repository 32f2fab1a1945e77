/*
 * Loads the application icons from the classpath when the class initialises, logging a warning for
 * each one that is missing. displayAndLock shows a view on the Swing event thread and blocks the
 * calling thread until the view reports that it closed. UnlockingCallback is the handoff: the view
 * runs it on close, it clears its locked flag under the shared lock and wakes the waiter, then it
 * runs the caller's own callback.
 */
package com.sg.talrolor.utils;

import com.sg.talrolor.Starter;
import com.sg.talrolor.views.DisplayableView;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SwingUtils {

	private static final Log log = LogFactory.getLog(SwingUtils.class);

	public static Image DDM_ICON;
	private static Image DDM_APP_ICON;
	private static Image DDM_APP_ICON_16;

	public static List<Image> APP_ICONS;

	static {

		URL ddmIconUrl = Starter.class.getClassLoader().getResource("ddm.png");
		URL ddmAppIconUrl = Starter.class.getClassLoader().getResource("ddm_app_icon.png");
		URL ddmAppIcon16Url = Starter.class.getClassLoader().getResource("ddm_app_icon_16.png");

		if (ddmIconUrl != null) {
			DDM_ICON = Toolkit.getDefaultToolkit().createImage(ddmIconUrl);
		} else {
			log.warn("Failed to find ddm.png icon");
		}
		if (ddmAppIconUrl != null) {
			DDM_APP_ICON = Toolkit.getDefaultToolkit().createImage(ddmAppIconUrl);
		} else {
			log.warn("Failed to find ddm_app_icon.png icon");
		}
		if (ddmAppIcon16Url != null) {
			DDM_APP_ICON_16 = Toolkit.getDefaultToolkit().createImage(ddmAppIcon16Url);
		} else {
			log.warn("Failed to find ddm_app_icon_16.png icon");
		}

		// An icon that was not found stays null, so the list can hold null entries.
		APP_ICONS = Arrays.asList(DDM_APP_ICON, DDM_APP_ICON_16);

	}

	private SwingUtils() {
	}

	public static void displayAndLock(DisplayableView view, Runnable callback) {

		Object lock = new Object();
		UnlockingCallback unlockingCallback = new UnlockingCallback(lock, callback);

		try {
			SwingUtilities.invokeAndWait(() -> {
				view.display(unlockingCallback);
			});

			synchronized (lock) {
				// Checking the flag under the lock covers a close that happened before wait was
				// reached, and the loop repeats after spurious wakeups.
				while (unlockingCallback.isLocked()) {
					lock.wait();
				}
			}

		} catch (Exception e) {
			Starter.log.error(e);
			// On failure the caller's callback still runs, directly.
			callback.run();
			synchronized (lock) {
				lock.notifyAll();
			}
		}

	}

	public static class UnlockingCallback implements Runnable {

		private final Object lock;
		private final Runnable callback;
		private volatile Boolean locked;

		public UnlockingCallback(Object lock, Runnable callback) {
			this.lock = lock;
			this.callback = callback;
			locked = true;
		}

		@Override
		public void run() {
			synchronized (lock) {
				lock.notifyAll();
				locked = false;
			}
			callback.run();
		}

		public Boolean isLocked() {
			return locked;
		}

	}

}
