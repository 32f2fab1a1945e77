/*
 * Keeps a local lib directory of jars in step with the update URL and builds a classpath that
 * points at the cached copies. ensureJars fetches jars.txt into a temporary jars.txt.loading file,
 * or uses the stored jars.txt when auto-update is skipped, and reads its trimmed lines into the
 * shared jars list. It then downloads the listed jars in parallel when the list changed or a jar
 * is missing. The new list replaces jars.txt only after every download succeeded. getClassPath
 * calls ensureJars, then swaps each launch classpath entry whose file name matches a listed jar
 * for its cached copy.
 */
package com.sg.talrolor;

import com.sg.talrolor.comms.FileDownloadTask;
import com.sg.talrolor.comms.FileDownloadTaskStatus;
import com.sg.cache.CachedFiles;
import com.sg.cache.impl.DgCache;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handled the jar downloads and the classpath.
 * <p></p>
 * Its API is a bit weird:
 * <ul>
 *     <li><code>ensureJars()</code> will rebuild the jar cache if required</li>
 *     <li><code>getClassPath()</code> will generate the classpath again, needs to be called to get the actual classpath generated</li>
 *     <li><code>getJars()</code> gets the list of jars, should probably be merged with <code>getClassPath()</code></li>
 * </ul>
 * 
 *
 */
public class JarFileService {
	/**
	 * After getTxtJarFileFromServer returns, this file remains in libDir only when a new list was
	 * downloaded.
	 */
	private final String JARS_TXT_LOADING_FILENAME = "jars.txt.loading";
	private final String JARS_TXT_FILENAME = "jars.txt";
	
	public static final Log log = LogFactory.getLog( JarFileService.class );
	/**
	 * Filled by ensureJars and read by getJars and getClassPath; it stays empty when ensureJars
	 * has not run or could not read jars.txt.
	 */
	private final List<String> jars = new ArrayList<>();
	/** Base URL where the jars will be found (if any) */
	private final String url;
	/** Directory where the jars are cached */
	private File libDir;
	
	JarFileService() {
	    // Failure to resolve the cached lib directory becomes an unchecked IllegalStateException,
	    // so construction either yields a libDir or fails.
	    this.url = DgStartConfiguration.getUpdateUrl();
	    try {
            libDir = DgCache.getFile( CachedFiles.Directories.LIBS );
        }
        catch ( IOException e ) {
            log.error( "Can't access lib dirs! ", e );
            throw new IllegalStateException( e );
        }
	}
	
	/**
	 * Lets a caller supply the lib directory directly, skipping the cache lookup.
	 */
	JarFileService(File libDir) {
		this.url = DgStartConfiguration.getUpdateUrl();
		this.libDir = libDir;
	}
	
	synchronized void ensureJars() {
	    log.info( "checking for updated jars" ); 
		String currUrl = url;
		// Adds a trailing slash so names can be appended directly, e.g. a base ending in lib
		// becomes lib/ and jars.txt resolves to lib/jars.txt.
		if( !currUrl.endsWith( "/" ) ){
		    currUrl = currUrl + "/";
		}
		// The literal url demo or the configuration flag selects offline mode: the stored list is
		// used and no jar is checked or downloaded.
		boolean skipAutoUpdate = url.equals( "demo") || DgStartConfiguration.skipAutoUpdate();
		File txtJarFile;
		try {
			if ( skipAutoUpdate ) {
				log.info( "skip update, using stored jars.txt" );
				txtJarFile = new File( libDir, JARS_TXT_FILENAME );
				if(! txtJarFile.exists() ) {
					log.error("failed to skip the update, " + JARS_TXT_FILENAME + " file is missing. Trying to download it anyway...");
					// When skipping was requested but no stored list exists, the list comes from
					// the server; jars are still not downloaded because skipAutoUpdate stays true.
					txtJarFile = getTxtJarFileFromServer( currUrl );
				} 
			} else {
				txtJarFile = getTxtJarFileFromServer( currUrl );	 // downloads file from server
			}					
			// try-with-resources closes the file handle before the list file may later be moved
			// over jars.txt.
			try (Stream<String> lines = Files.lines( txtJarFile.toPath() )) {
				jars.addAll( extractJarListFromTxtJarFile(lines) );
			}
		} catch (Exception e) {
			log.error("CANNOT get jars.txt", e);
			// If the list cannot be obtained or read, the jar check is skipped entirely and the
			// caller gets no error, only a log entry.
			return;
		}

		if (!skipAutoUpdate) {
			validateAndUpdateJarsIfRequired(currUrl);
		}		
	}
	
	/**
	 * Delete the previous version of jars.txt in the cache.
	 */
	public void deleteTxtJarFile() {
		File txtJarsFile = new File(libDir, JARS_TXT_FILENAME);
		try {
			log.info("delete file " + JARS_TXT_FILENAME);
			Files.deleteIfExists(txtJarsFile.toPath());
		} catch (IOException e) {
			log.fatal("fail to delete " + JARS_TXT_FILENAME + " file. Cache folder must be deleted manually!");
		} 
		
	}
	
	/**
	 * Lines are only trimmed, so blank lines stay as empty names; validateAndUpdateJars later
	 * skips those because new File(libDir, "") resolves to libDir itself.
	 */
	private List<String> extractJarListFromTxtJarFile(Stream<String> lines) {
		return lines
				.map(m -> m.trim())
				.collect(Collectors.toList());				
	}

	private void validateAndUpdateJarsIfRequired(String currUrl) {
		File tempTxtJarFile = new File(libDir,JARS_TXT_LOADING_FILENAME);
		// In this path the loading file survives only when the server reported DOWNLOADED, so its
		// presence means the list may have changed.
		if ( tempTxtJarFile.exists( ) ) {	//new version of jars.txt = update required
			log.info("new version of " + JARS_TXT_FILENAME + ", start the update step");
			if (validateAndUpdateJars(currUrl)) {
				// jars.txt keeps the old list when any download fails.
				replaceOldTxtJarFile();
			}
		} else {
			if ( !verifyIfAllJarsArePresent() ) {
				log.warn("some jars contained in the file " + JARS_TXT_FILENAME + " are missing, start the update step");
				// The list here is already the stored one, so the download result is not needed to
				// replace anything.
				validateAndUpdateJars(currUrl);
			} else {
				log.info("all jars listed in " + JARS_TXT_FILENAME + " are present locally, skip update step");
			}
		}
	}

	//check if all the jars listed in jars.txt are present in the local lib cache folder
	private boolean verifyIfAllJarsArePresent() {
		File[] libraryArray = libDir.listFiles();
		if ( libraryArray != null ) {
			List<String> currentJarList = Arrays.stream(libraryArray)
					.map(File::getName)
					.collect(Collectors.toList())
					;
			// Only file names are compared, not contents; e.g. a list of a.jar and b.jar with only
			// a.jar in libDir gives false.
			return currentJarList.containsAll(jars);		
		} else {	//no file in lib
			return false;
		}						
	}

	boolean validateAndUpdateJars(String currUrl) {
	    boolean complete = true;
	    List<Callable<FileDownloadTaskStatus>> cList = new ArrayList<Callable<FileDownloadTaskStatus>>();
	    // At most 10 jar downloads run at once; the pool is shut down in finally whatever the
	    // outcome.
	    ExecutorService pool = Executors.newFixedThreadPool(10);
	    for( String jarName : jars ){
	        File jar = new File( libDir, jarName );
	        // Entries such as ../x.jar that normalize outside libDir, or to libDir itself, are
	        // skipped rather than downloaded.
	        if ( !isInsideLibDir( jar ) ) {
	            log.warn( "ignoring jar entry outside of lib dir: " + jarName );
	            continue;
	        }
	        // The final flag is true here, the same value getTxtJarFileFromServer changes to false
	        // after an MD5_MISSING status.
	        cList.add(new FileDownloadTask( currUrl + jarName, "text/html", jar, true ));
	    }
	
	    try {
	        List<Future<FileDownloadTaskStatus>> promises = pool.invokeAll(cList);
	        for( Future<FileDownloadTaskStatus> promise: promises ){
	            // Only an ERROR status makes the result false, while other statuses such as
	            // IDENTICAL count as success; an exception from invokeAll or get also makes it
	            // false.
	            complete &= promise.get() != FileDownloadTaskStatus.ERROR;
	        }
	    }
	    catch (Exception e) {
	        log.error( e, e );
	        complete = false;
	    }
	    finally {
	        pool.shutdown();
	    }
	    log.info( "finished checking local jars" );
	    return complete;
	}

	private boolean isInsideLibDir(File file) {
		Path base = libDir.toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so a sibling directory named libs2 does
		// not count as inside libs.
		return target.startsWith(base) && !target.equals(base);
	}

	//replace jars.txt file with the new version jars.txt.loading
	private void replaceOldTxtJarFile() {
		try {
			// REPLACE_EXISTING lets the new list overwrite the old jars.txt; a failed move only
			// logs a warning.
			Files.move(Paths.get(libDir + "/" + JARS_TXT_LOADING_FILENAME), Paths.get(libDir + "/" + JARS_TXT_FILENAME), StandardCopyOption.REPLACE_EXISTING);
			log.info("Replacing " + libDir + "/" + JARS_TXT_FILENAME + " with " + libDir + "/" + JARS_TXT_LOADING_FILENAME);
		} catch (IOException e) {
			 log.warn("failed to replace " + JARS_TXT_FILENAME + " with " + JARS_TXT_LOADING_FILENAME + ";", e);
		}
	}

	File getTxtJarFileFromServer(String currUrl) throws IOException {
		File currentTxtJarFile = new File( libDir, JARS_TXT_FILENAME );
		File tempTxtJarFile = createEmptyFile(libDir, JARS_TXT_LOADING_FILENAME);
		if ( currentTxtJarFile.exists() ) {
			FileUtils.copyFile(currentTxtJarFile, tempTxtJarFile);		//get the old jars.txt on the new file as the checking on the server is based on MD5
		} 			
		FileDownloadTaskStatus status;

		try {
			status = new FileDownloadTask( currUrl + JARS_TXT_FILENAME, "text/html", tempTxtJarFile, true ).call();
			// When the server has no checksum for jars.txt, a second download without the check
			// writes into the same loading file.
			if ( FileDownloadTaskStatus.MD5_MISSING.equals( status ) ){
				log.warn("md5 is missing for " + JARS_TXT_FILENAME + ", trying without md5...");
				status = new FileDownloadTask( currUrl + JARS_TXT_FILENAME, "text/html", tempTxtJarFile, false ).call();
			}
		} catch (IOException e) {
			log.error("Failed when retrieving " + JARS_TXT_FILENAME + ";", e);
			throw e;
		}
		
		// On IDENTICAL the loading file is removed, which later tells
		// validateAndUpdateJarsIfRequired that no new list is pending.
		if ( FileDownloadTaskStatus.IDENTICAL.equals( status ) ){
			log.info("local file " + JARS_TXT_FILENAME + " is the latest" );
			Files.deleteIfExists(tempTxtJarFile.toPath());
			return currentTxtJarFile;
		} else if ( FileDownloadTaskStatus.DOWNLOADED.equals( status ) ){
			log.info(JARS_TXT_FILENAME + " may be different, use the server one");
			return tempTxtJarFile;
		} else {			
			// Any other status is raised as FileNotFoundException, which ensureJars catches and
			// logs.
			throw new FileNotFoundException( JARS_TXT_FILENAME + " is missing or malformed");
		}
	}

	private File createEmptyFile(File parent, String child) throws IOException {
		File emptyFile  = new File(parent, child);
		// Only an existing file is deleted and recreated empty; when none existed nothing is
		// created, so the returned File may not exist yet.
		if (Files.deleteIfExists(emptyFile.toPath())){
		    if ( !emptyFile.createNewFile() ) {
		        throw new IOException("fail to create the new empty file " + emptyFile.getName());
		    }
		}
		return emptyFile;
	}
	
	/**
	 * retrieves the classpath currently in use when this appplication was launched,
	 * replacing with the local cached version if available.
	 */
	private String getClassPath() {
		ensureJars();
		StringBuilder sb = new StringBuilder();
		String sep = "";

		// Maps each listed name to its cached path so classpath entries can be matched by file
		// name alone.
		Map<String,File> map = new HashMap<>();
		for( String jar : jars ){
			map.put( jar, new File( libDir, jar ) );
		}

		// Entries keep their order; e.g. with core.jar listed, an entry some/dir/core.jar becomes
		// the absolute path of libDir/core.jar, while unlisted entries pass through unchanged.
		for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) ){
			if( map.containsKey( new File( entry ).getName() ) ){
				log.info( "replacing jar:" + entry );
				sb.append( sep ).append( map.get( new File( entry ).getName() ).getAbsolutePath() );
			} else {
				sb.append( sep ).append( entry );
			}
			// Set after the first entry, so separators go only between entries.
			sep = File.pathSeparator;
		}
			
		String classPath = sb.toString();
		log.info( "using classpath:" + classPath );
		return classPath;
	}

	List<String> getJars() {
		// Read-only view of the shared list, so later additions by ensureJars show through it.
		return Collections.unmodifiableList( jars );
	}
	
	public static void main( String [] args ) {
		JarFileService jfs = new JarFileService();
		String classPath = jfs.getClassPath();
		System.out.println( "Classpath:" + classPath );
	}

}
