/*
 * Optional report over public web databases; the caller supplies its items, for example
 * defaultItems.
 */
package com.sg.talrolor.report.impl;

import com.sg.talrolor.report.DGReport;
import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.report.impl.item.HttpOkReportItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

public class DGDatabasesReport extends DGReport {

    public DGDatabasesReport(Supplier<Collection<ReportItem>> itemSupplier){
        super("Public optional databases status", itemSupplier, true);
    }

    /**
     * Five fixed public URLs, each checked with the one-argument item constructor. The fixed-size
     * list is re-created on every call, so each build gets fresh, unlocked items.
     */
    public static Collection<ReportItem> defaultItems(){
        return Arrays.asList(
                new HttpOkReportItem("http://exac.broadinstitute.org/"),
                new HttpOkReportItem("http://www.internationalgenome.org/"),
                new HttpOkReportItem("http://cancer.sanger.ac.uk/cosmic"),
                new HttpOkReportItem("https://www.ncbi.nlm.nih.gov/clinvar/"),
                new HttpOkReportItem("https://www.ncbi.nlm.nih.gov/SNP/")
        );
    }
}
