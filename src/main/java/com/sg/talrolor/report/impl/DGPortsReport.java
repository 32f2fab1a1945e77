/*
 * Report with an empty item supplier, so building it always yields OK with no items. It also
 * exposes the IGV port lookup.
 */
package com.sg.talrolor.report.impl;

import com.sg.talrolor.Starter;
import com.sg.talrolor.report.DGReport;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Properties;

public class DGPortsReport extends DGReport {

    public DGPortsReport(){
        super("DDM ports status", Collections::emptyList);
    }

    /**
     * Reads PORT_NUMBER from ~/igv/prefs.properties and falls back to 60151 when the file is
     * absent, the key is missing, or loading or parsing fails. For example, a value of "abc"
     * throws, the error is logged, and 60151 is returned.
     */
    public static int getIgvPort() {
        File igvPrefs = new File(System.getProperty("user.home") + "/igv/prefs.properties");
        int DEFAULT_PORT=60151;
        if (igvPrefs.exists() && igvPrefs.isFile()) {
            Properties p;
            try {
                p = new Properties();
                try (FileInputStream in = new FileInputStream(igvPrefs)) {
                    p.load(in);
                }
                String portNumber = p.getProperty("PORT_NUMBER");
                return portNumber == null? DEFAULT_PORT : Integer.valueOf(portNumber);
            } catch (Exception e) {
                Starter.log.error("Couldn't parse IGV pref file", e);
                return DEFAULT_PORT;
            }
        } else {
            Starter.log.info("No IGV pref file, using default port " + DEFAULT_PORT);
            return DEFAULT_PORT;
        }
    }
}
