/*
 * Reports which proxies the JVM's default ProxySelector chooses for a target URI. Success means
 * only that the lookup ran without an exception, not that a proxy was found.
 */
package com.sg.talrolor.report.impl.item;

import com.sg.talrolor.report.ReportItem;

import java.io.Serializable;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyAddressReportItem extends ReportItem {

	private static final Log LOG = LogFactory.getLog(ProxyAddressReportItem.class);
	private List<Proxy> proxies = new ArrayList<>();

	public ProxyAddressReportItem(String target) {
		super(target);
	}

	@Override
	protected boolean isSuccess() {
		try {
			// A target that is not a valid URI throws here and leaves proxies unchanged; from the
			// initial empty list, buildBody then returns an empty string.
			proxies = ProxySelector.getDefault().select(new URI(getTarget()));
			proxies.forEach(p -> LOG.info("Proxy for " + getTarget() + " is: " + p));
			return true;
		} catch (Exception e) {
			LOG.error(e);
			return false;
		}
	}

	@Override
	protected Serializable buildBody() {
		StringBuilder ret = new StringBuilder();

		for(int i = 0 ; i < proxies.size(); i++) {
			ret.append("Proxy for \"" + getTarget() + "\" is: " + proxies.get(i));

			if(i < proxies.size() - 1) {
				ret.append(", ");
			}
		}

		return ret.toString();
	}
}
