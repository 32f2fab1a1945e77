/*
 * Checks that an HTTP target answers with a status that HttpUtils.isOk accepts (2xx or the listed
 * redirect and not-modified codes), optionally retrying once after a delay. It converts itself to
 * and from "<target>" or "<target>@RETRY_AFTER=<ms>". isSuccess records the last status in resp,
 * which buildBody and getResp read.
 */
package com.sg.talrolor.report.impl.item;

import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.utils.HttpUtils;

import java.io.Serializable;

public class HttpOkReportItem extends ReportItem {

	public static final String SERIALIZED_RETRY_SEPARATOR = "@RETRY_AFTER=";
	private int resp = 0;
	private int retryDelay;

	public HttpOkReportItem(String target) {
		this(target, 0);
	}

	public HttpOkReportItem(String target, int retryDelay) {
		super(target);
		this.retryDelay = retryDelay;
	}

	@Override
	protected boolean isSuccess() {
		resp = HttpUtils.getHttpResponseCode(getTarget(), HttpUtils.DEFAULT_TIMEOUT);

		if(HttpUtils.isOk(resp)) {
			return true;
		} else if(retryDelay > 0) {
			LOG.warn("HTTP call to " + getTarget() + " failed, retrying after " + retryDelay + "ms...");
			try {
				Thread.sleep(retryDelay);
			} catch (InterruptedException e) {
				// An interrupted wait gives up without making the second call.
				return false;
			}

			resp = HttpUtils.getHttpResponseCode(getTarget(), HttpUtils.DEFAULT_TIMEOUT);
			if(HttpUtils.isOk(resp)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected Serializable buildBody() {
		String http = "(HTTP " + resp + ")";

		if(getSuccess()) {
			return "Success " + http;
		}

		if(resp <= 0) {
			return "Impossible to reach the host or to connect. An error happened.";
		}

		return "Server sent KO response " + http;
	}

	@Override
	public byte[] serialize() {
		// A zero delay is written as the bare target, which deserialize reads back as a zero
		// delay, so the round trip holds.
		String retryAfter = retryDelay > 0 ? SERIALIZED_RETRY_SEPARATOR + retryDelay: "";
		return (getTarget() + retryAfter).getBytes();
	}

	@Override
	public ReportItem deserialize(byte[] data) throws Exception {

		// "<target>" or "<target>@RETRY_AFTER=<ms>"
		String dataStr = new String(data);
		String[] bits = dataStr.split(SERIALIZED_RETRY_SEPARATOR);

		if(bits.length < 2) {
			return new HttpOkReportItem(dataStr);
		}

		try {
			int retryAfter = Integer.parseInt(bits[1]);
			return new HttpOkReportItem(bits[0], retryAfter);
		} catch (NumberFormatException e) {
			LOG.warn("Could not parse RETRY_AFTER, falling back to zero.", e);
			return new HttpOkReportItem(bits[0]);
		}
	}

	public int getResp() {
		return resp;
	}
}
