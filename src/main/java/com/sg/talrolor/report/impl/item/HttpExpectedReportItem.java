/*
 * Checks that an HTTP target answers with one specific status code, and converts itself to and
 * from the text form "<target>@EXPECTS=<code>" used in target files. isSuccess stores the code it
 * received in resp, and buildBody reads that value for its message.
 */
package com.sg.talrolor.report.impl.item;

import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.utils.HttpUtils;

import java.io.Serializable;

public class HttpExpectedReportItem extends ReportItem {

	public static final String SERIALIZED_EXPECTED_SEPARATOR = "@EXPECTS=";
	private int resp = 0;
	private int expected;

	public HttpExpectedReportItem(String target, int expected) {
		super(target);
		this.expected = expected;
	}

	@Override
	public byte[] serialize() {
		return (getTarget() + SERIALIZED_EXPECTED_SEPARATOR + expected).getBytes();
	}

	@Override
	public ReportItem deserialize(byte[] data) throws Exception {

		// "<target>@EXPECTS=<expected-code>"
		String dataStr = new String(data);
		// "@EXPECTS=" has no regex metacharacters, so the split is literal: "<url>@EXPECTS=404"
		// gives target "<url>" and code 404, and any parts after the second are ignored.
		String[] bits = dataStr.split(SERIALIZED_EXPECTED_SEPARATOR);

		if(bits.length < 2) {
			LOG.warn("No expected HTTP status given, falling back to 200");
			return new HttpExpectedReportItem(dataStr, 200);
		}

		try {
			int exp = Integer.parseInt(bits[1]);
			return new HttpExpectedReportItem(bits[0], exp);
		} catch (NumberFormatException e) {
			LOG.warn("Could not parse expected HTTP status, falling back to 200.", e);
			return new HttpExpectedReportItem(bits[0], 200);
		}
	}

	@Override
	protected boolean isSuccess() {
		resp = HttpUtils.getHttpResponseCode(getTarget(), HttpUtils.DEFAULT_TIMEOUT);
		return resp == expected;
	}

	@Override
	protected Serializable buildBody() {
		String http = "(HTTP " + resp + ")";

		if(getSuccess()) {
			return "Expected " + http;
		}

		// resp stays 0 if isSuccess never ran, and HttpUtils returns -1 when it cannot connect;
		// both cases produce the unreachable message.
		if(resp <= 0) {
			return "Impossible to reach the host or to connect. An error happened.";
		}

		return "Expected (HTTP " + expected + "), got " + http;
	}
}
