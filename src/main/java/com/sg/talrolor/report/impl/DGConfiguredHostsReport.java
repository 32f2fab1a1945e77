package com.sg.talrolor.report.impl;

import com.sg.talrolor.report.DGReport;
import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.report.impl.item.HttpOkReportItem;
import com.sg.talrolor.utils.ProxyUtils;
import com.sg.cache.impl.configuration.DgProperties;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DGConfiguredHostsReport extends DGReport {

    public DGConfiguredHostsReport(){
        super("Configured hosts status", DGConfiguredHostsReport::getConfiguredReports);
    }

    private static List<ReportItem> getConfiguredReports(){
        List<ReportItem> ret=new ArrayList<>();
        String updateUrl = DgStartConfiguration.getUpdateUrl();
        if(updateUrl!=null && !updateUrl.isEmpty()) {
            if(!updateUrl.endsWith("/")) updateUrl = updateUrl + "/";
            ret.add(new HttpOkReportItem(updateUrl + "jars.txt", 1000));
        } else {
            ret.add(new HttpOkReportItem(DgProperties.UPDATE_URL.getDefaultValue()
                    + "jars.txt", 1000));
        }
        String ddmHost = DgStartConfiguration.getDdmHost();
        if(ddmHost!=null && !ddmHost.isEmpty()) {
            ret.add(new HttpOkReportItem(ddmHost, 1000));
        } else {
            ret.add(new HttpOkReportItem(DgProperties.DDM_HOST.getDefaultValue(), 1000));
        }
        return ret;
    }

    /**
     * Puts the current proxy settings ahead of the base report text, so connection failures can be
     * read alongside them.
     */
    @Override
    public String toString() {
        String ret = "Proxy configuration: " + System.lineSeparator();
        ret += "https.proxyHost -> " + ProxyUtils.getProxyHost() + System.lineSeparator();
        ret += "https.proxyPort -> " + ProxyUtils.getProxyPort() + System.lineSeparator();
        ret += "https.nonProxyHosts -> " + ProxyUtils.getNonProxyHosts() + System.lineSeparator();
        ret += System.lineSeparator();
        ret += super.toString();
        return ret;
    }
}
