package com.sg.talrolor;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClassLoader used on the downloaded jar files.
 * <p>
 * System classes and resources are looked up in the parent ClassLoader first; everything else
 * is looked up locally first, then in the parent.
 * 
 */
public class DGClassLoader extends URLClassLoader {

	protected static Log log = LogFactory.getLog( DGClassLoader.class );
	
	private String _name;

	private ClassLoader _parent;

	private HashSet _extensions;

	private URL _base;

	private String[] _jars;

	private String[] _systemClasses = { "java.", "sun.", "javax.", "javafx.", "org.w3c.", "org.xml.sax.",
			"org.apache.commons.logging.", "org.apache.log4j." };

	/**
	 * Each jar name is resolved relative to base and added in array order; a malformed result
	 * throws MalformedURLException, which is an IOException.
	 */
	public DGClassLoader(ClassLoader parent, URL base, String[] jars ) throws IOException {
		// The parent falls back in order to the thread context loader, this class's loader, then
		// the system loader.
		super( new URL[ 0 ], ( parent != null ? parent
				: Thread.currentThread().getContextClassLoader() != null
						? Thread.currentThread().getContextClassLoader()
						: DGClassLoader.class.getClassLoader() != null ? DGClassLoader.class.getClassLoader()
								: ClassLoader.getSystemClassLoader() ) );

		_parent = getParent();

		_base = base;
		_name = "Starter";
		_jars = jars;
		for( String jar : _jars ){
			URL url = new URL( _base, jar );
			addURL( url );
			log.info( "using local version of:" + jar );
		}

		if (_parent == null)
			throw new IllegalArgumentException( "no parent classloader!" );

	}

	/**
	 * @return the name of this classloader
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param name
	 *            the name of this classloader as a String
	 */
	public void setName(String name) {
		_name = name;
	}

	/*
	 * Check if the file name ends in one of the configured extensions.
	 */
	private boolean isFileSupported(String file) {
		int dot = file.lastIndexOf( '.' );
		return dot != -1 && _extensions.contains( file.substring( dot ) );
	}

	/**
	 * Drops the parent reference; after this, every parent lookup below is skipped and only this
	 * loader's own URLs are searched.
	 */
	public void destroy() {

		_parent = null;
	}

	/**
	 * Returns the permissions of the super class.
	 * 
	 * @see java.security.SecureClassLoader#getPermissions(java.security.CodeSource)
	 */
	@Override
	public PermissionCollection getPermissions(final CodeSource cs) {
		return super.getPermissions( cs );
	}

	/**
	 * @see java.lang.ClassLoader#getResource(java.lang.String)
	 */
	@Override
	public URL getResource( String name ) {
		URL url = null;
		boolean tried_parent = false;
		// System paths go to the parent first; tried_parent stops a second parent lookup at the
		// end.
		if( isSystemPath( name ) ){
			tried_parent = true;
			if( _parent != null ){
				url = _parent.getResource( name );
			}
		}
		// look in local classpath
		if( url == null ){
			url = findResource( name );
			// A name with a leading slash is retried without it, because local resources are
			// looked up by relative path.
			if( url == null && name.startsWith( "/" ) ){
				if( log.isDebugEnabled() )
					log.debug( "HACK leading / off " + name );
				url = findResource( name.substring( 1 ) );
			}

			if( url != null && log.isDebugEnabled() ){
				log.debug( "getResource(" + name + ")=" + url );
			}
		}
		// we only look in parent if we haven't tried before:
		if( url == null && !tried_parent ){
			if( _parent != null ){
				url = _parent.getResource( name );
			}
		}
		if( log.isDebugEnabled() ){
			log.debug( "loaded resource:" + url );
		}

		return url;
	}

	/**
	 * @return true if the class or resource is a system class/resource to load from our parent
	 *         loader
	 */
	public boolean isSystemPath( String name ) {
		// turn path separators into dots and strip the leading ones
		name = name.replace( '/', '.' );
		while( name.startsWith( "." ) ){
			name = name.substring( 1 );
		}

		// Anything under com.sg is never treated as a system path, even if a listed prefix would
		// match it.
		if( name.startsWith( "com.sg" ) ){
			return false;
		}

		if( _systemClasses != null ){
			for( int i = 0; i < _systemClasses.length; i++ ){
				boolean result = true;
				String c = _systemClasses[ i ];
				// An entry prefixed with '-' makes a match return false; entries are checked in
				// order, so the first match wins.
				if( c.startsWith( "-" ) ){
					c = c.substring( 1 );
					result = false;
				}

				// A trailing dot marks a package prefix; otherwise the name must match exactly.
				// Example: 'java/util/List' becomes 'java.util.List', which matches 'java.'.
				if( c.endsWith( "." ) ){
					if( name.startsWith( c ) ){
						return result;
					}
				} else if( name.equals( c ) ){
					return result;
				}
			}
		}
		return false;
	}

	@Override
	public Class loadClass( String name ) throws ClassNotFoundException {
		return loadClass( name, false );
	}

	/**
	 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
	 */
	@Override
	protected synchronized Class loadClass( String name, boolean resolve ) throws ClassNotFoundException {

		// Classes this loader already defined are returned without searching again.
		Class c = findLoadedClass( name );

		ClassNotFoundException ex = null;
		boolean tried_parent = false;

		if( c == null && _parent != null && isSystemPath( name ) ){
			tried_parent = true;
			try{
				c = _parent.loadClass( name );
				if( log.isDebugEnabled() )
					log.debug( "loaded " + c );
			} catch( ClassNotFoundException e ){
				ex = e;
			}
		}

		if( c == null ){
			try{
				c = findClass( name );
				if( c != null && log.isDebugEnabled() ){
					log.debug( "Found " + name + " in " + c.getClassLoader() );
					String path = name.replace( '.', '/' ).concat( ".class" );
					log.debug( "   resource:" + getResource( path ) );
				}

			} catch( ClassNotFoundException e ){
				ex = e;
			}
		}

		// Local lookup failed for a non-system name, so the parent is tried last; its
		// ClassNotFoundException propagates directly.
		if( c == null && _parent != null && !tried_parent ){
			c = _parent.loadClass( name );
		}

		// Reached when the parent was already tried or is null; ex holds the last lookup failure.
		if( c == null ){
			throw ex;
		}

		if( resolve )
			resolveClass( c );

		if( log.isDebugEnabled() )
			log.debug( "loaded " + c + " from " + _name );

		return c;
	}

	@Override
	public String toString() {
		return "DGCLassLoader@" + _name + "(" + Arrays.toString( getURLs() ) + ") / " + _parent;
	}

}
