/*
 * Tests proxy handling: the authenticator's entry point and what it logs, answering an HTTP 407 by
 * asking for credentials and keeping them in system properties, and reading a proxy.cfg of -D
 * lines. Credentials dialogs are answered on another thread through TestSupport.drive while the
 * code under test waits for the user. Proxy settings are JVM-wide system properties, so they are
 * cleared after every test.
 */
package com.sg.talrolor;

import com.sg.talrolor.utils.HttpUtils;
import com.sg.talrolor.utils.ProxyUtils;
import com.sg.cache.impl.configuration.DgProperties;
import com.sg.cache.impl.configuration.DgStartConfiguration;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyTest {

    /**
     * Clears the proxy properties after each test, because the tests set some of them and later
     * tests would otherwise see them.
     */
    @AfterEach
    void clearProxySettings() {
        for (String name : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "http.proxyUser", "https.proxyUser", "http.proxyPassword", "https.proxyPassword", "http.nonProxyHosts"}) {
            System.clearProperty(name);
        }
    }

    /**
     * Answers the credentials dialog as a user would.
     */
    private static Future<Object> answerCredentials(String user, String password) {
        // Waits for a showing JDialog that contains a password field. It fills the first text
        // field that is not a password field with the user name, fills the password field, then
        // clicks OK. The edits run on the event thread through invokeAndWait. A failure in these
        // steps is raised again by the Future's get.
        return TestSupport.drive(() -> {
            JDialog dialog = TestSupport.window(JDialog.class, d -> TestSupport.find(d, JPasswordField.class, f -> true) != null);
            SwingUtilities.invokeAndWait(() -> {
                TestSupport.find(dialog, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
                TestSupport.find(dialog, JPasswordField.class, f -> true).setText(password);
            });
            TestSupport.click(dialog, "OK");
        });
    }

    @Test
    void authenticatorLogsTheUserNameAndNeverThePassword() throws Throwable {
        TestSupport.cleanHome();
        StringWriter log = TestSupport.captureLog();
        Future<Object> user = answerCredentials("alice", "s3cret");

        // main runs under exitStatus, so a System.exit call is caught and its code returned
        // instead of ending the JVM.
        int status = TestSupport.exitStatus(() -> DGProxyAuthenticator.main(new String[0]));

        // Waits for the dialog steps, and raises any assertion that failed on that thread.
        user.get();
        assertEquals(0, status);
        assertTrue(log.toString().contains("Got authentication alice"));
        assertFalse(log.toString().contains("s3cret"));
    }

    @Test
    void aProxyAuthenticationAnswerAsksForCredentialsThatAreUsedFromThenOn() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // The first request to / gets 407; every later one gets 200 "ok", because the last
            // queued answer repeats.
            server.answer("/", 407, "").answer("/", 200, "ok");
            Future<Object> user = answerCredentials("bob", "pw");

            assertEquals(200, HttpUtils.getHttpResponseCode(server.url("/"), 2000, 3));

            user.get();
            // Two hits: the 407 answer led to exactly one more request, which succeeded.
            assertEquals(2, server.hits("/"));
            assertEquals("bob", System.getProperty("https.proxyUser"));
            assertEquals("pw", System.getProperty("https.proxyPassword"));
        }
    }

    @Test
    void proxyCfgSetsTheProxyAndMasksPasswordsInTheLog() throws Exception {
        File cfg = new File(TestSupport.cleanHome(), "proxy.cfg");
        // Mixes valid settings, a password, a non-proxy host pattern and a -Dbroken line that has
        // no '='.
        Files.writeString(cfg.toPath(), "-Dhttps.proxyHost=127.0.0.1\n-Dhttps.proxyPort=3128\n"
                + "-Dhttps.proxyPassword=s3cret\n-Dhttp.nonProxyHosts=*.corp.test\n-Dbroken\n");
        StringWriter log = TestSupport.captureLog();

        ProxyUtils.setupProxy(cfg);

        assertTrue(ProxyUtils.isProxyDetected());
        assertEquals("127.0.0.1", ProxyUtils.getProxyHost());
        assertEquals("3128", ProxyUtils.getProxyPort());
        // The password reaches the system property unchanged, but the log shows it only as ****.
        assertEquals("s3cret", System.getProperty("https.proxyPassword"));
        assertTrue(log.toString().contains("https.proxyPassword = ****"));
        assertFalse(log.toString().contains("s3cret"));
        assertEquals("*.corp.test|127.0.0.1|localhost", ProxyUtils.getNonProxyHosts());
    }

    @Test
    void aDetectedProxyGivesAPlainHostAndPort() throws Exception {
        // proxy.cfg is left absent, so the proxy can only come from the http.proxyHost and
        // http.proxyPort properties set below.
        File missing = new File(TestSupport.cleanHome(), "proxy.cfg");
        System.setProperty("http.proxyHost", "proxy.test");
        System.setProperty("http.proxyPort", "3128");
        DgStartConfiguration.get().set(DgProperties.DDM_HOST, "http://portal.test/ddm");

        ProxyUtils.setupProxy(missing);

        assertEquals("proxy.test", ProxyUtils.getProxyHost());
        assertEquals("3128", ProxyUtils.getProxyPort());
    }
}
