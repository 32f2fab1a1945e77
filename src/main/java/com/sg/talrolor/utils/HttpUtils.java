/*
 * Static HTTP helpers install JVM-wide defaults for HTTPS connections: trust managers, a logging
 * host-name verifier, and a socket factory that enlarges buffers. They also fetch a URL's response
 * status with proxy-authentication retries and classify a status as OK. getHttpResponseCode
 * returns -1 for every failure, and isOk treats -1 as not OK. Both override methods replace
 * HttpsURLConnection's default socket factory, and overrideSocketDefaults wraps whichever factory
 * is current. Calling overrideCertVerif first keeps both effects; the reverse order discards the
 * buffer wrapper.
 */
package com.sg.talrolor.utils;

import com.sg.talrolor.Starter;
import com.sg.talrolor.views.ProxyAuthenticator;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpUtils {

	public static final int DEFAULT_TIMEOUT = 5000;

	// check server certificates against the platform's default trust store
	public static void overrideCertVerif() {
		Starter.log.debug("installing SSL_FIX");

		// Install a context using the platform's default trust managers
		SSLContext sc;
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store.
			tmf.init((KeyStore) null);
			sc = SSLContext.getInstance("SSL");
			sc.init(null, tmf.getTrustManagers(), new SecureRandom());
		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			Starter.log.error(e);
			// On failure nothing is installed, so the existing default socket factory and
			// host-name verifier stay in place.
			return;
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		// Save the original verifier
		final HostnameVerifier origHostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// Host name verifier that logs and uses the original verification check
		HostnameVerifier loggingHostVerifier = (hostname, session) -> {
			Starter.log.info("using original verifier (" + origHostVerifier + ") for: " + hostname);
			return origHostVerifier.verify(hostname, session);
		};

		// Install the host verifier
		HttpsURLConnection.setDefaultHostnameVerifier(loggingHostVerifier);
	}

	// Wraps the default SSL socket factory so that sockets get at least the configured buffer size
	public static void overrideSocketDefaults() {
		int bufferSize = DgStartConfiguration.getHttpSocketBuffersize();

		HttpsURLConnection.setDefaultSSLSocketFactory(new SGSSLSocketFactory(
				HttpsURLConnection.getDefaultSSLSocketFactory(),
				bufferSize
		));
	}

	/**
	 * Each pass of the loop makes one connection. Only a 407 status or a proxy-authentication
	 * failure leads to another pass, after setupProxyAuth installs new credentials. With
	 * maxRetries 1, a 407 prompts for credentials and then returns -1 on the next pass without
	 * reconnecting. Non-positive timeouts fall back to DEFAULT_TIMEOUT.
	 */
	public static int getHttpResponseCode(String host, int timeout, int maxRetries) {
		HttpURLConnection urlc = null;
		if(timeout <= 0) {
			timeout = DEFAULT_TIMEOUT;
		}

		int attempts = 0;

		while (true) {
			attempts++;

			// attempts includes the first connection, so maxRetries is the total number of
			// attempts; zero or less returns -1 without connecting.
			if (attempts > maxRetries) {
				Starter.log.info("Exceeded maximum retries (" + maxRetries + "). Aborting.");
				return -1;
			}

			try {
				URL url = new URL(host);

				Starter.log.info("Checking url : " + host);
				urlc = (HttpURLConnection) url.openConnection();
				urlc.setConnectTimeout(timeout);
				urlc.setReadTimeout(timeout);
				urlc.setUseCaches(false);
				urlc.connect();

				int resp = urlc.getResponseCode();

				// Log | Response
				Starter.log.info("" + host + " server response : " + resp);

				if (resp == HttpURLConnection.HTTP_PROXY_AUTH) {
					setupProxyAuth();
					Starter.log.info("Retrying...");
					continue;
				} else {
					return resp;
				}
			} catch (MalformedURLException e1) {
				// Log | Error
				Starter.log.error("" + host + " server failed to connect : ", e1);
				return -1;
			} catch (IOException e) {
				try {
					// urlc is still null only when openConnection failed, so there is no status to
					// read.
					if (urlc == null) {
						return -1;
					} else if (attempts <= maxRetries &&
							(e.getMessage().contains("Proxy Authentication Required") || urlc.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH)) {

						// Reached when the exception message mentions proxy authentication or the
						// connection reports 407. A null message or a failing getResponseCode
						// throws into the catch below, which logs the error and ends with -1.
						setupProxyAuth();
						Starter.log.info("Retrying...");
						continue;
					} else {
						// Log | Error
						Starter.log.error("" + host + " server failed to connect : ", e);
					}
				} catch (Exception e1) {
					Starter.log.error("cannot get response code", e1);
				}
			}

			break;
		}

		return -1;
	}

	/**
	 * Stores the credentials from ProxyAuthenticator in the proxy user and password system
	 * properties. It also installs a JVM-wide default Authenticator that answers every
	 * authentication request with those credentials.
	 */
	private static void setupProxyAuth() {
		Starter.log.info("Proxy authentication required. Displaying authenticator...");
		ProxyAuthenticator authenticator = new ProxyAuthenticator(
				() -> Starter.log.info("Proxy authenticator closed."));
		PasswordAuthentication authentication = authenticator.getPasswordAuthentication();

		ProxyUtils.updateProxyCredentials(authentication);
		Authenticator.setDefault(new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return authentication;
			}
		});
	}

	public static int getHttpResponseCode(String host, int timeout) {
		return getHttpResponseCode(host, timeout, 1);
	}

	/**
	 * Delegates every socket creation and cipher-suite query to the wrapped factory, and applies
	 * the buffer sizes to each socket it returns.
	 */
	public static class SGSSLSocketFactory extends SSLSocketFactory {

		final SSLSocketFactory delegate;
		final int bufferSize;
		static Log log = LogFactory.getLog(SGSSLSocketFactory.class);

		public SGSSLSocketFactory(SSLSocketFactory orig, int bufferSize) {
			delegate = orig;
			this.bufferSize = bufferSize;
		}

		/**
		 * Takes the larger of the socket's current send buffer size and bufferSize and applies it
		 * to both buffers. For example, a current 65536 with bufferSize 131072 gives 131072 for
		 * both, so the send buffer is never reduced.
		 */
		private Socket setSocketOptions(Socket socket) throws SocketException {
			int size = socket.getSendBufferSize();
			size = size > bufferSize ? size : bufferSize;
			log.debug("set Socket Send/Recv buffer size to: " + size);
			socket.setSendBufferSize(size);
			socket.setReceiveBufferSize(size);
			return socket;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return delegate.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return setSocketOptions(delegate.createSocket(socket, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
			return setSocketOptions(delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
			return setSocketOptions(delegate.createSocket(host, port, localAddress, localPort));
		}

		@Override
		public Socket createSocket(InetAddress address, int port) throws IOException {
			return setSocketOptions(delegate.createSocket(address, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return setSocketOptions(delegate.createSocket(address, port, localAddress, localPort));
		}
	}

	public static boolean isReachable(String host, int timeout) {
		return isOk(getHttpResponseCode(host, timeout));
	}

	/**
	 * OK means 2xx, 301, 302, 304, 307 or 308; for example, 404 and -1 are both false.
	 */
	public static boolean isOk(int resp) {
		return	(resp >= 200 && resp < 300) ||
				resp == HttpURLConnection.HTTP_MOVED_PERM ||
				resp == HttpURLConnection.HTTP_MOVED_TEMP ||
				resp == HttpURLConnection.HTTP_NOT_MODIFIED ||
				resp == 307 ||
				resp == 308;
	}
}
