/*
 * Report of portal hosts built from a caller-supplied collection, with defaultItems offering a
 * fixed set.
 */
package com.sg.talrolor.report.impl;

import com.sg.talrolor.report.DGReport;
import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.report.impl.item.HttpExpectedReportItem;
import com.sg.talrolor.report.impl.item.HttpOkReportItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

@Deprecated
public class DGHostsReport extends DGReport {

    public DGHostsReport(Supplier<Collection<ReportItem>> itemSupplier){
        super("DDM hosts status", itemSupplier);
    }

    /**
     * Two pages are checked with the OK item, and the third passes only if it answers HTTP 401, as
     * an endpoint that needs authentication would.
     */
    public static Collection<ReportItem> defaultItems(){
        return Arrays.asList(
                new HttpOkReportItem("https://portal.vendor.example/ddm", 1000),
                new HttpOkReportItem("https://portal.vendor.example/sga/index.jsp", 1000),
                new HttpExpectedReportItem("https://portal.vendor.example/sga", 401)
        );
    }
}
