/*
 * Preloader notification carrying one final state, either loading jars or finished.
 */
package com.sg.talrolor;

import javafx.application.Preloader;

public class DGLoaderEvent implements Preloader.PreloaderNotification {

	public enum WHAT {
		LOADING_JARS, FINISHED
	}

	public final WHAT state;

	public DGLoaderEvent( WHAT what ) {
		this.state = what;
	}
}
