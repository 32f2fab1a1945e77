/*
 * Groups report items under one name: success needs every child to succeed, and the body lists
 * each child's class name, its target with OK or KO, and its body in an indented, bracketed block.
 */
package com.sg.talrolor.report.impl.item;

import com.sg.talrolor.report.ReportItem;

import java.io.Serializable;
import java.util.Arrays;

public class BatchReportItem extends ReportItem {

	private ReportItem[] reportItems;

	public BatchReportItem(String name, ReportItem... reportItems) {
		super(name);
		this.reportItems = reportItems;
	}

	@Override
	protected boolean isSuccess() {
		// allMatch stops at the first failing child, so peek runs buildAndLock only up to and
		// including that child; an empty array counts as success.
		return Arrays.stream(reportItems)
				.peek(ReportItem::buildAndLock)
				.allMatch(ReportItem::getSuccess);
	}

	@Override
	protected Serializable buildBody() {

		StringBuilder builder = new StringBuilder();

		for(ReportItem item: reportItems) {
			builder.append(System.lineSeparator());
			builder.append("\t[ ").append(item.getClass().getSimpleName());
			builder.append(System.lineSeparator());
			builder.append("\t\t").append(item.getTarget()).append(" -> ").append(item.getSuccess()? "OK":"KO");
			builder.append(System.lineSeparator());
			builder.append("\t\t").append(item.getBody().toString());
			builder.append(System.lineSeparator()).append("\t]");
		}

		return builder.toString();
	}
}
