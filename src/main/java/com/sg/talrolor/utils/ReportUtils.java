/*
 * Builds report items from a text file of targets, one per line: lines containing "@EXPECTS="
 * become HttpExpectedReportItem and all others HttpOkReportItem. A missing file is created from
 * the fallback items, and those items are returned. The batch variant pairs each HttpOkReportItem
 * with a ProxyAddressReportItem for the same target.
 */
package com.sg.talrolor.utils;

import com.sg.talrolor.Starter;
import com.sg.talrolor.report.ReportItem;
import com.sg.talrolor.report.impl.item.BatchReportItem;
import com.sg.talrolor.report.impl.item.HttpExpectedReportItem;
import com.sg.talrolor.report.impl.item.HttpOkReportItem;
import com.sg.talrolor.report.impl.item.ProxyAddressReportItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReportUtils {

	public static Collection<ReportItem> getHttpReportItemsFromFile(File source, Collection<ReportItem> fallback) {

		if(createIfMissing(source, fallback)) {
			return fallback;
		}

		try {
			List<String> lines = Files.readAllLines(source.toPath());
			List<ReportItem> ret = new ArrayList<>();

			for(String l : lines) {
				l = l.trim();
				if(l.isEmpty()) continue;
				// The prototypes exist only to call deserialize, which builds a new item from the
				// line; their empty targets are never used.
				HttpOkReportItem okPrototype = new HttpOkReportItem("");
				HttpExpectedReportItem expectedPrototype = new HttpExpectedReportItem("", 0);
				ReportItem prototype = okPrototype; // DEFAULT

				if(l.contains(HttpExpectedReportItem.SERIALIZED_EXPECTED_SEPARATOR)) {
					prototype = expectedPrototype;
				}

				try {
					ret.add(prototype.deserialize(l.getBytes()));
				}
				catch (Exception e) {
					Starter.log.warn("Failed to unserialize data to " + prototype.getClass().getSimpleName() +
							" (data is \"" + l + "\")");
				}
			}

			// A file holding only blank or unparsable lines yields an empty list, not the
			// fallback.
			return ret;
		} catch (IOException e) {
			Starter.log.error("Error while reading source file: " + source.getPath());
			return fallback; // do not return null or an empty list
		}
	}

	public static Collection<ReportItem> createBatchHttpReportItemsFromFile(File source, Collection<ReportItem> fallback) {
		Collection<ReportItem> targets = getHttpReportItemsFromFile(source, fallback);
		List<ReportItem> ret = new ArrayList<>();

		for (ReportItem item: targets) {
			if(item instanceof HttpOkReportItem) {
				// For example, an item for target T becomes a batch named T whose children are the
				// HTTP check followed by the proxy lookup for T.
				BatchReportItem batch = new BatchReportItem(
						item.getTarget(),
						item,
						new ProxyAddressReportItem(item.getTarget())
				);

				ret.add(batch);
			}
			else {
				ret.add(item); // add only what is not of type HttpOkReportItem
			}
		}

		return ret;
	}

	/**
	 * Returns true whenever the file was missing, even if creating or writing it failed, so the
	 * caller returns the fallback without reading the file.
	 */
	private static boolean createIfMissing(File source, Collection<ReportItem> fallback) {
		if(!source.exists()) {
			try {
				if(source.createNewFile()) {
					writeItemsToFile(source, fallback);
				}
			} catch (IOException ioe) {
				Starter.log.warn("Error while creating a source file: " + source.getPath());
			}

			return true;
		}

		return false;
	}

	private static void writeItemsToFile(File dest, Collection<ReportItem> items) throws IOException {
		FileOutputStream fos = new FileOutputStream(dest);

		try {
			for(ReportItem item : items) {
				try {
					fos.write(item.serialize());
				}
				catch (UnsupportedOperationException ignored) {
					// Items whose serialize throws UnsupportedOperationException are left out, and
					// no line separator is written for them.
					continue;
				}
				fos.write(System.lineSeparator().getBytes());
			}

			fos.flush();
		} finally {
			fos.close();
		}
	}
}
