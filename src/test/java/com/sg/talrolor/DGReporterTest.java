package com.sg.talrolor;

import com.sg.talrolor.report.DGReport;
import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.report.impl.DGConfiguredHostsReport;
import com.sg.talrolor.report.impl.DGDatabasesReport;
import com.sg.talrolor.report.impl.item.HttpExpectedReportItem;
import com.sg.talrolor.utils.ReportUtils;
import com.sg.talrolor.views.ReportSummary;
import com.sg.cache.CachedFiles;
import com.sg.cache.impl.DgCache;
import com.sg.cache.impl.HomeDgCache;
import com.sg.cache.impl.configuration.DgProperties;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests the report checks against a local HTTP server: a full report run, the hosts report with an
 * unreachable server together with the summary's report file, and a database list file created
 * from defaults when it is missing.
 */
class DGReporterTest {

    @Test
    void reportsCheckTheConfiguredHostsAndTheDatabasesListedInTheCache() throws Exception {
        TestSupport.cleanHome();
        File cache = new File(HomeDgCache.PATH);
        cache.mkdirs();
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.answer("/", 200, "up").answer("/jars.txt", 200, "app.jar\n").answer("/db", 200, "ok");
            // set changes only the in-memory settings, with no persist, and points both hosts at
            // the local server.
            DgStartConfiguration.get().set(DgProperties.UPDATE_URL, server.url("/"));
            DgStartConfiguration.get().set(DgProperties.DDM_HOST, server.url("/"));
            // Three entries: /db, answered with 200; /gone, which the server does not answer but
            // is expected to give 404; and /missing, unanswered and with no expectation.
            Files.writeString(new File(cache, "dg_pubdb.txt").toPath(), server.url("/db") + "\n"
                    + server.url("/gone") + HttpExpectedReportItem.SERIALIZED_EXPECTED_SEPARATOR + "404\n"
                    + server.url("/missing") + "\n");

            DGReporter.buildReports();

            // REPORTS is private, so reflection reads the reports built above; index 3 is the
            // database report.
            Field field = DGReporter.class.getDeclaredField("REPORTS");
            field.setAccessible(true);
            DGReport[] reports = (DGReport[]) field.get(null);
            assertEquals(DGReport.DG_REPORT_STATUS.OK, reports[0].getStatus());
            DGReport databases = reports[3];
            // One entry fails and the others pass, so the database report is partial rather than
            // KO.
            assertEquals(DGReport.DG_REPORT_STATUS.PARTIAL, databases.getStatus());
            assertTrue(databases.toString().contains(server.url("/missing") + " -> KO"));
            assertTrue(databases.toString().contains(server.url("/gone") + " -> OK"));
            assertFalse(DGReporter.failures());
            assertFalse(DGReporter.noHosts());
        }
    }

    @Test
    void unreachableHostsMakeTheHostsReportFailAndTheSummaryWritesAReportFile() throws Exception {
        TestSupport.cleanHome();
        String unreachable;
        // The server closes right after its URL is taken, so nothing answers at that address.
        try (TestSupport.Server server = new TestSupport.Server()) {
            unreachable = server.url("/");
        }
        DgStartConfiguration.get().set(DgProperties.UPDATE_URL, unreachable);
        DgStartConfiguration.get().set(DgProperties.DDM_HOST, unreachable);
        DGReport hosts = new DGConfiguredHostsReport().build(null);
        assertEquals(DGReport.DG_REPORT_STATUS.KO, hosts.getStatus());

        // ReportSummary is a Swing view, so it is built on the event thread; building it writes
        // the report file.
        SwingUtilities.invokeAndWait(() -> new ReportSummary(Collections.singletonList(hosts), true, true));

        File[] written = DgCache.getFile(CachedFiles.Directories.REPORTS).listFiles();
        assertEquals(1, written.length);
        Calendar now = Calendar.getInstance();
        // Day, month and year without zero padding, and one is added because Calendar months count
        // from zero.
        String date = now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR) + "-";
        assertTrue(written[0].getName().startsWith("DDM-Report-" + date), written[0].getName());
        // The update URL check fetched jars.txt under that URL and recorded it as KO.
        assertTrue(Files.readString(written[0].toPath()).contains(unreachable + "jars.txt -> KO"));
    }

    @Test
    void aMissingDatabaseListIsWrittenFromTheDefaultsAndReadBack() throws Exception {
        File list = new File(TestSupport.cleanHome(), "dg_pubdb.txt");
        List<ReportItem> defaults = new ArrayList<>(DGDatabasesReport.defaultItems());
        defaults.add(new HttpExpectedReportItem("http://127.0.0.1:9/sga", 401));

        // With no file present, the defaults are written out and returned in the same order.
        assertEquals(defaults, new ArrayList<>(ReportUtils.getHttpReportItemsFromFile(list, defaults)));
        // No defaults are passed this time, so every item comes from the file written just before.
        Collection<ReportItem> read = ReportUtils.getHttpReportItemsFromFile(list, Collections.emptyList());

        assertEquals(defaults.stream().map(ReportItem::getTarget).toList(), read.stream().map(ReportItem::getTarget).toList());
        assertEquals(defaults.stream().map(ReportItem::getClass).toList(), read.stream().map(ReportItem::getClass).toList());
        // An expected status is saved after the target, behind the @EXPECTS= marker.
        assertTrue(Files.readString(list.toPath()).contains("http://127.0.0.1:9/sga@EXPECTS=401"));
    }
}
