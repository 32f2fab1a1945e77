/*
 * Runs a fixed set of diagnostic reports in parallel: configured hosts, ports, optional checks and
 * public databases. It then logs each report and shows a summary window. The reports are held in a
 * static array built once at class load. Each build fills in those shared objects, which failures,
 * noHosts and logReports read afterwards. main bootstraps the home cache and start configuration
 * and may override certificate verification. It then calls buildReports, logReports and
 * displaySummary in that order, and the summary callback exits the JVM.
 */
package com.sg.talrolor;

import com.sg.talrolor.handler.DGExceptionHandler;
import com.sg.talrolor.report.DGReport;
import com.sg.talrolor.report.impl.DGConfiguredHostsReport;
import com.sg.talrolor.report.impl.DGDatabasesReport;
import com.sg.talrolor.report.impl.DGOptionalReport;
import com.sg.talrolor.report.impl.DGPortsReport;
import com.sg.talrolor.utils.HttpUtils;
import com.sg.talrolor.utils.ReportUtils;
import com.sg.talrolor.utils.SwingUtils;
import com.sg.talrolor.views.ReportSummary;
import com.sg.cache.impl.DgCache;
import com.sg.cache.impl.HomeDgCache;
import com.sg.cache.impl.configuration.DgStartConfiguration;
import com.sg.commons.lang.concurrent.ExecutionContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reports on jvm state and internet connectivity 
 * 
 *
 */
public class DGReporter {
    
    private static final Log LOG = LogFactory.getLog( DGReporter.class );

    private static final DGReport[] REPORTS;
    private static final DGConfiguredHostsReport HOSTS_REPORT;
    
    static {
        // Resolved once at class load; the databases report reads its items lazily from
        // dg_pubdb.txt in this directory, passing DGDatabasesReport.defaultItems() along with the
        // file.
        final File cacheDir = DgCache.get().cacheDir();
        REPORTS = new DGReport[]{
                new DGConfiguredHostsReport(),
                new DGPortsReport(),
                new DGOptionalReport(),
                new DGDatabasesReport( () -> ReportUtils.getHttpReportItemsFromFile( 
                        new File( cacheDir, "dg_pubdb.txt" ), 
                        DGDatabasesReport.defaultItems() ) )
        };
        // noHosts relies on the hosts report staying at index 0 of the array.
        HOSTS_REPORT = (DGConfiguredHostsReport)REPORTS[ 0 ]; 
    }

    static List<DGReport> buildReports() throws Exception {
        List<DGReport> ret = new ArrayList<DGReport>();
        // Every report receives this same context: a cached thread pool plus a 5000 ms limit.
        ExecutionContext context = new ExecutionContext( Executors.newCachedThreadPool(), 5000L, TimeUnit.MILLISECONDS );
        try {
            // invokeAll waits for all report tasks to finish; get then rethrows a task failure
            // wrapped in ExecutionException, which is logged and propagated.
            List<Future<DGReport>> promises = context.getExecutorService().invokeAll( 
                    Arrays.stream(REPORTS)
                    .map( report -> (Callable<DGReport>) () -> report.build( context ) )
                    .collect( Collectors.<Callable<DGReport>> toList() ) );
            for ( Future<DGReport> promise : promises ) {
                promise.get();
            }
        }
        catch (Exception e) {
            LOG.error( "Unable to build reports!", e );
            throw e;
        }
        finally {
            // The pool is shut down on success and on failure alike, so its idle threads are
            // released.
            context.getExecutorService().shutdown();
        }
        return ret;
    }
    
    static void logReports() {
        for ( DGReport report : REPORTS ) {
            Starter.log.info( report.toString() );
        }
    }
    
    static void displaySummary( Runnable callback ) {
        displaySummary( callback,
                new ReportSummary( Arrays.asList(REPORTS), failures(), noHosts() ) );
    }
    
    static void displaySummary( Runnable callback, boolean hasFailures, boolean noHosts ) {
        displaySummary( callback,
                new ReportSummary( Arrays.asList(REPORTS), hasFailures, noHosts ) );
    }
    
    private static void displaySummary( Runnable callback, ReportSummary summary ) {
        SwingUtils.displayAndLock( summary, callback );
    }
    
    static boolean failures() {
        // A report counts as failing only if it is neither ok nor optional; an optional report
        // that is not ok leaves this false.
        return !Arrays.stream(REPORTS).allMatch(r -> r.isOk()||r.isOptional());
    }

    static boolean noHosts() {
        // Reads the status set during buildReports, so it gives a meaningful answer only after the
        // reports were built.
        return HOSTS_REPORT.getStatus().equals( DGReport.DG_REPORT_STATUS.KO );
    }
    
    public static void main( String [] args ) throws Exception {

        Thread.setDefaultUncaughtExceptionHandler(new DGExceptionHandler());
        
        DgCache.get().setPropertyBagSupplier( DgStartConfiguration::get );
        HomeDgCache.get().bootstrap();
        // The certificate override, when configured, is applied before any report runs.
        if ( DgStartConfiguration.useSslFix() ) {
            HttpUtils.overrideCertVerif();
        }
        buildReports();
        logReports();        
        displaySummary( () -> System.exit( 0 ) );
    }

}
