/*
 * Optional report checking one public site and a local socket on the IGV port. The lambda runs on
 * every build, so the port is read again each time.
 */
package com.sg.talrolor.report.impl;

import com.sg.talrolor.report.DGReport;
import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.report.impl.item.HttpOkReportItem;
import com.sg.talrolor.report.impl.item.SocketAvailableReportItem;

import java.util.Arrays;

public class DGOptionalReport extends DGReport {
    public DGOptionalReport() {
        super("DDM optional ports status", ()->
                Arrays.asList(
                    new HttpOkReportItem("https://www.broadinstitute.org/"),
                    new SocketAvailableReportItem("127.0.0.1", DGPortsReport.getIgvPort())
                ),
                true);
    }

}
