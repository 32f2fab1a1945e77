/*
 * Command-line entry point that sets up the proxy from the cached proxy settings file and asks the
 * user for proxy credentials through the authenticator view. It then logs the user name with a
 * masked password and exits with status 0.
 */
package com.sg.talrolor;

import com.sg.talrolor.handler.DGExceptionHandler;
import com.sg.talrolor.utils.ProxyUtils;
import com.sg.talrolor.views.ProxyAuthenticator;
import com.sg.cache.CachedFiles;
import com.sg.cache.impl.DgCache;

import java.net.PasswordAuthentication;

/**
 * This class handles the proxy authentication.
 * <p>
 * 
 * 
 */
public class DGProxyAuthenticator {

    public static void main( String[] args ) throws Exception {

        Thread.setDefaultUncaughtExceptionHandler( new DGExceptionHandler() );

        ProxyAuthenticator authenticator = new ProxyAuthenticator( () -> Starter.log
                .info( "Closing authenticator" ) );

        // The returned cache is discarded; the call only makes sure the cache has been obtained
        // before getFile is used.
        DgCache.get();
        ProxyUtils.setupProxy( DgCache.getFile( CachedFiles.Files.PROXY_CFG ) );
        PasswordAuthentication authentication = authenticator.getPasswordAuthentication();

        // the password itself is never written to the log
        Starter.log.info( "Got authentication " + authentication.getUserName() + " "
                + "********" );

        System.exit( 0 );

    }
}
