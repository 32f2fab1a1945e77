/*
 * Opens a cache directory picker for the disk-size reason, shows it through
 * SwingUtils.displayAndLock with a callback that prints the picked file, then exits with status 0.
 */
package com.sg.talrolor;

import com.sg.talrolor.handler.DGExceptionHandler;
import com.sg.talrolor.utils.SwingUtils;
import com.sg.talrolor.views.CacheLocator;

/**
 * Cache editor: just select the cache directory to be used.
 * 
 *
 */
public class DGCacheLocator {

	public static void main( String [] args ) {

        Thread.setDefaultUncaughtExceptionHandler(new DGExceptionHandler());
		
		CacheLocator locator = new CacheLocator( CacheLocator.REASON.DISK_SIZE );
		SwingUtils.displayAndLock( locator, () -> System.out.println( locator.getPickedFile() ) );
		System.exit( 0 );

	}
	
}
