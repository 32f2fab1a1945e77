/*
 * Sets the JVM's proxy system properties at startup and keeps the result for later queries.
 * setupProxy first copies "-Dname=value" lines from a config file into system properties. If the
 * file is missing, unreadable or gives no usable property, it falls back to automatic detection
 * through ProxySearch. It then makes sure loopback hosts bypass the proxy, caches https.proxyHost,
 * https.proxyPort and http.nonProxyHosts in static fields, and logs the proxy chosen for the
 * DgStartConfiguration host. The getters and isProxyDetected read those fields, so they report "?"
 * until setupProxy has run.
 */
package com.sg.talrolor.utils;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.ProtocolDispatchSelector;
import com.sg.talrolor.Starter;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Objects;

public class ProxyUtils {

	/**
	 * "?" marks that setupProxy has not run yet; after it runs, "none" marks a property that was
	 * not set.
	 */
	private static String proxyHost = "?";
	private static String proxyPort = "?";
	private static String nonProxyHosts = "?";

	public static void setupProxy(File proxyCfgFile) {

		// Try to read a default properties from a file
		boolean autoDetection = !proxyCfgFile.exists();

		if (!autoDetection) {
			// Read a default properties from a file
			Starter.log.info("Found proxy config file");

			int read = 0;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(proxyCfgFile));

				String line;
				while ((line = reader.readLine()) != null) {
					// Lines without a value, or with a further "=" inside the value, do not split
					// into exactly two parts and are skipped.
					String[] pair = line.split("=");
					if (pair.length != 2)
						continue;
					// Read the line into name and value part. The "-D" prefix with the property name has to be removed
					String name = pair[0].substring(2);
					String value = pair[1];

					// The property is set before the empty-proxyHost check, so an empty proxyHost
					// is still applied; it just does not count toward read.
					System.setProperty(name, value);
					Starter.log.info("Setting property:" + name + " = "
							+ (name.toLowerCase().contains("password") ? "****" : value));
					if (name.contains("proxyHost") && value.trim().isEmpty()) {
						Starter.log.warn(name + " is set to empty string, ignoring.");
						continue;
					}
					read++;
				}
			} catch (Exception ex) {
				Starter.log.error("Failed reading proxy file reader", ex);
				autoDetection = true;
			} finally {
				// Close our reader anyway.
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Starter.log.error("failed to close default proxy file reader", e);
					}
				}
			}

			// No properties in the file?
			if (read == 0) {
				// Then we should try auto-detection
				autoDetection = true;
			}
		}

		if (autoDetection) {
			if (!DgStartConfiguration.skipAutoProxy()) {
				Starter.log.info("Trying to determine proxy config automatically");
				try {
					ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
					ProxySelector detectedProxySelector = proxySearch.getProxySelector();
					// Requests for "http" go to the selector that was default at this point, while
					// every other scheme, including https, goes to the detected one.
					ProtocolDispatchSelector protoProxySelector = new ProtocolDispatchSelector();
					protoProxySelector.setSelector("http", ProxySelector.getDefault());
					protoProxySelector.setFallbackSelector(detectedProxySelector);
					String configuredProdUrl = DgStartConfiguration.getDdmHost();
					List<Proxy> proxyList = protoProxySelector.select(new URI(configuredProdUrl));
					for (Proxy p : proxyList) {
						Starter.log.info("Proxy for " + configuredProdUrl + " is " + p);
						// DIRECT entries have no address and are skipped. With several proxies,
						// each one overwrites the https properties, so the last one stays.
						if (p.address() != null) {
							// The last proxy in the list wins.
							InetSocketAddress address = (InetSocketAddress) p.address();
							System.setProperty("https.proxyHost", address.getHostString());
							System.setProperty("https.proxyPort", String.valueOf(address.getPort()));

						}
					}
					// exclude local and 127.0.0.1
					if (System.getProperty("http.nonProxyHosts") == null) {
						System.setProperty("http.nonProxyHosts", "local|*.local|169.254/16|*.169.254/16|127.0.0.1|localhost");
					}

					// The remaining selections only log which proxy each URI would use; they
					// change no settings.
					proxyList = protoProxySelector.select(new URI("http://127.0.0.1:65132"));
					for (Proxy p : proxyList) {
						Starter.log.info("Proxy for " + "127.0.0.1:65132" + " is " + p);
					}
					proxyList = protoProxySelector.select(new URI(configuredProdUrl));
					for (Proxy p : proxyList) {
						Starter.log.info("Proxy for " + configuredProdUrl + " is " + p);
					}

					proxyList = protoProxySelector.select(new URI("https://dev.vendor.example/"));
					for (Proxy p : proxyList) {
						Starter.log.info("Proxy for " + "https://dev.vendor.example/" + " is " + p);
					}

				} catch (Exception e) {
					Starter.log.error("Failed to guess at proxy", e);
				}
			} else {
				Starter.log.info("Skipping legacy auto proxy config.");
			}
		}

		// Make sure local addresses bypass the proxy, keeping the hosts already listed
		if ("local|*.local|169.254/16|*.169.254/16".equals(System.getProperty("http.nonProxyHosts", "none")) ||
				!System.getProperty("http.nonProxyHosts", "none").contains("127.0.0.1"))
			System.setProperty("http.nonProxyHosts",
					System.getProperty("http.nonProxyHosts", "local|*.local|169.254/16|*.169.254/16") + "|127.0.0.1|localhost");

		proxyHost = System.getProperty("https.proxyHost", "none");
		proxyPort = System.getProperty("https.proxyPort", "none");
		nonProxyHosts = System.getProperty("http.nonProxyHosts", "none");
		// Log | Info
		Starter.log.info("Proxy settings:");
		Starter.log.info("https.proxyHost: " + proxyHost);
		Starter.log.info("https.proxyPort: " + proxyPort);
		Starter.log.info("http.nonProxyHosts: " + nonProxyHosts);

		// Try to find the proxy server
		try {
			Starter.log.info("Looking for proxy for host " + DgStartConfiguration.getDdmHost());
			List<Proxy> proxies = ProxySelector.getDefault().select(new URI(DgStartConfiguration.getDdmHost()));
			proxies.forEach(proxy -> {
				Starter.log.info("Proxy is " + proxy);
			});
		} catch (Exception e) {
			Starter.log.error("Failed to select proxy.");
		}
	}

	/**
	 * Copies the user name and password into both the http and the https proxy user and password
	 * system properties.
	 */
	public static void updateProxyCredentials(PasswordAuthentication authentication) {
		System.setProperty("http.proxyUser", authentication.getUserName());
		System.setProperty("https.proxyUser", authentication.getUserName());
		System.setProperty("http.proxyPassword", new String(authentication.getPassword()));
		System.setProperty("https.proxyPassword", new String(authentication.getPassword()));
	}

	public static Boolean isProxyDetected() {
		// False both before setupProxy runs ("?") and when no https.proxyHost was set ("none").
		return !Objects.equals(proxyHost, "?") && !Objects.equals(proxyHost, "none");

	}

	public static String getProxyHost() {
		return proxyHost;
	}

	public static String getProxyPort() {
		return proxyPort;
	}

	public static String getNonProxyHosts() {
		return nonProxyHosts;
	}
}
