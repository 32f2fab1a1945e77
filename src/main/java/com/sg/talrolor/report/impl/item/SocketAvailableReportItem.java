/*
 * Reports whether a local port is available, optionally for UDP too, by passing port and checkUdp
 * to SocketUtils.available; the target label is "host:port".
 */
package com.sg.talrolor.report.impl.item;

import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.utils.SocketUtils;

import java.io.Serializable;

public class SocketAvailableReportItem extends ReportItem {

	private boolean checkUdp;

	private transient String host;
	private transient int port;

	public SocketAvailableReportItem(String host, int port){
		this(host, port, false);
	}

	public SocketAvailableReportItem(String host, int port, boolean checkUdp) {
		super(host + ":" + port);
		this.host = host;
		this.port = port;
		this.checkUdp = checkUdp;
	}

	@Override
	protected boolean isSuccess() {
		return SocketUtils.available(port, checkUdp);
	}

	@Override
	protected Serializable buildBody() {
		if(getSuccess()) {
			return  "Success";
		}

		return  "Port unavailable.";
	}
}
