/*
 * Bootstraps the home cache with the start configuration as its property source, then shows the
 * start configuration editor through displayAndLock. The callback prints OK, and the program then
 * exits with status 0.
 */
package com.sg.talrolor;

import com.sg.talrolor.handler.DGExceptionHandler;
import com.sg.talrolor.utils.SwingUtils;
import com.sg.talrolor.views.DgStartConfigurationEditor;
import com.sg.cache.impl.DgCache;
import com.sg.cache.impl.HomeDgCache;
import com.sg.cache.impl.configuration.DgStartConfiguration;

public class SettingsEditor {
    
    public static void main( String [] args ) {
        Thread.setDefaultUncaughtExceptionHandler(new DGExceptionHandler());
        DgCache.get().setPropertyBagSupplier( DgStartConfiguration::get );
        HomeDgCache.get().bootstrap();
        
        DgStartConfigurationEditor editor = new DgStartConfigurationEditor();
        SwingUtils.displayAndLock( editor, () -> System.out.println( "OK" ) );
        System.exit( 0 );
    }

}
