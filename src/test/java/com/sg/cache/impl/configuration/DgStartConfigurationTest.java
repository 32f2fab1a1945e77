/*
 * Checks the property parsers directly, and checks the static getters against a written settings
 * file.
 */
package com.sg.cache.impl.configuration;

import com.sg.talrolor.TestSupport;

import java.util.Collections;

import javax.xml.bind.PropertyException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DgStartConfigurationTest {

    @Test
    void parsersRefuseWhatTheLauncherCannotUse() throws Exception {
        // getValue trims first, so the spaces around the number are accepted.
        assertEquals(4096, DgProperties.LISTENING_PORT.getValue(" 4096 "));
        // The parse failure survives as the cause of the PropertyException.
        assertTrue(assertThrows(PropertyException.class, () -> DgProperties.LISTENING_PORT.getValue("12x"))
                .getCause() instanceof NumberFormatException);

        assertEquals(true, DgProperties.SKIP_OPTIMIZER.getValue("true"));
        // The flag parser's own message, not a generic one, reaches the cause.
        assertTrue(assertThrows(PropertyException.class, () -> DgProperties.SKIP_OPTIMIZER.getValue("yes"))
                .getCause().getMessage().contains("true or false"));

        assertEquals("512M", DgProperties.XMX.getValue("512M"));
        // Both are refused by the pattern for XMX: a bare number, and then a unit other than
        // megabytes.
        assertThrows(PropertyException.class, () -> DgProperties.XMX.getValue("1024"));
        assertThrows(PropertyException.class, () -> DgProperties.XMX.getValue("1g"));
    }

    @Test
    void savedValuesAreReadAndAMissingOrInvalidOneGivesTheDefault() throws Exception {
        TestSupport.cleanHome();
        TestSupport.writeSettings("xmx=2048m\nlisteningPort=abc\nskipAutoProxy=true\n");

        assertEquals("2048m", DgStartConfiguration.getXmx());
        assertEquals(Collections.singletonMap("-Xmx", "2048m"), DgStartConfiguration.getJVMOptions());
        // listeningPort=abc is invalid, so the getter logs a warning and returns the default
        // instead of throwing.
        assertEquals(65132, DgStartConfiguration.getListeningPort());
        assertTrue(DgStartConfiguration.skipAutoProxy());
        // A key missing from the file gives the flag's default of false.
        assertEquals(false, DgStartConfiguration.skipAutoUpdate());
        assertEquals("https://portal.vendor.example/ddm", DgStartConfiguration.getDdmHost());
        // The raw get takes any key, declared or not, and returns the given fallback when the key
        // is absent.
        assertEquals("fallback", DgStartConfiguration.get().get("mainClassName", "fallback"));
    }
}
