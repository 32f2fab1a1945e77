/*
 * Tests how DGReport sums up the outcomes of its items. Statuses are OK, PARTIAL and KO, depending
 * on which targets succeeded. Builds run with an ExecutionContext that has a 300 ms limit, where
 * an item that throws while building its body fails and a slow item is marked timed out. The items
 * are anonymous ReportItems whose success, delay and body failure are set per test. A separate
 * test checks the socket item against a port held open and then freed.
 */
package com.sg.talrolor.report;

import com.sg.talrolor.report.impl.DGPortsReport;
import com.sg.talrolor.report.impl.item.SocketAvailableReportItem;
import com.sg.commons.lang.concurrent.ExecutionContext;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DGReportTest {

    /**
     * isSuccess sleeps for the given time and then returns the given outcome; if interrupted, it
     * returns false at once. buildBody throws when bodyFails is set and otherwise returns an empty
     * body.
     */
    private static ReportItem item(String target, boolean success, long millis, boolean bodyFails) {
        return new ReportItem(target) {
            @Override
            protected boolean isSuccess() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    return false;
                }
                return success;
            }

            @Override
            protected Serializable buildBody() {
                if (bodyFails) {
                    throw new IllegalStateException("no body");
                }
                return "";
            }
        };
    }

    /**
     * Makes a report named "test" whose supplier returns exactly the given items.
     */
    private static DGReport report(ReportItem... items) {
        return new DGReport("test", () -> Arrays.asList(items)) {
        };
    }

    @Test
    void statusFollowsTheItemsAndTheContextMarksFailuresAndTimeOuts() throws Exception {
        // Cached pool with a 300 millisecond limit, which is far shorter than the 3000 ms sleep of
        // the slow item below.
        ExecutionContext context = new ExecutionContext(Executors.newCachedThreadPool(), 300, TimeUnit.MILLISECONDS);

        assertEquals(DGReport.DG_REPORT_STATUS.OK, new DGPortsReport().build(context).getStatus());
        // Both items share target "a", and one success is enough for OK. With distinct targets "a"
        // and "b", one success and one failure gives PARTIAL. When every item fails, the result is
        // KO, even when built with a null context.
        assertEquals(DGReport.DG_REPORT_STATUS.OK,
                report(item("a", true, 0, false), item("a", false, 0, false)).build(context).getStatus());
        assertEquals(DGReport.DG_REPORT_STATUS.PARTIAL,
                report(item("a", true, 0, false), item("b", false, 0, false)).build(context).getStatus());
        assertEquals(DGReport.DG_REPORT_STATUS.KO, report(item("a", false, 0, false)).build(null).getStatus());

        ReportItem throwing = item("throwing", true, 0, true);
        assertEquals(DGReport.DG_REPORT_STATUS.KO, report(throwing).build(context).getStatus());
        // A body that throws makes the item fail even though isSuccess would report true.
        assertFalse(throwing.getSuccess());

        // A 3000 ms sleep against the 300 ms limit: the item must be marked timed out, the report
        // KO, and its text must show the timeout.
        ReportItem slow = item("slow", true, 3000, false);
        DGReport late = report(slow).build(context);
        assertTrue(slow.isTimedOut());
        assertEquals(DGReport.DG_REPORT_STATUS.KO, late.getStatus());
        assertTrue(late.toString().contains("slow -> KO WITH TIMEOUT"));
        // shutdownNow interrupts the sleep that is still running in the pool.
        context.getExecutorService().shutdownNow();
    }

    @Test
    void aPortInUseFailsTheSocketItem() throws Exception {
        int port;
        try (ServerSocket taken = new ServerSocket(0)) {
            port = taken.getLocalPort();
            // The port is still bound by the ServerSocket, so the item must fail with the body
            // "Port unavailable.".
            ReportItem busy = new SocketAvailableReportItem("127.0.0.1", port);
            busy.buildAndLock();
            assertFalse(busy.getSuccess());
            assertEquals("Port unavailable.", busy.getBody());
        }
        // The ServerSocket has been closed, so the same port is free again for this item.
        ReportItem free = new SocketAvailableReportItem("127.0.0.1", port, true);
        free.buildAndLock();
        assertTrue(free.getSuccess());
    }
}
