/*
 * Checks which names isSystemPath hands to the parent: dotted class names and slash resource paths
 * of the platform, JavaFX, log4j and commons logging count as system, while the launcher's own
 * packages and commons io do not.
 */
package com.sg.talrolor;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DGClassLoaderTest {

    @Test
    void systemClassesAndResourcesComeFromTheParentAndTheProjectsOwnNeverDo() throws Exception {
        DGClassLoader loader = new DGClassLoader(null, new File(".").toURI().toURL(), new String[0]);

        assertTrue(loader.isSystemPath("java.lang.String"));
        assertTrue(loader.isSystemPath("javafx.application.Application"));
        assertTrue(loader.isSystemPath("org.apache.log4j.Logger"));
        assertTrue(loader.isSystemPath("/org/apache/commons/logging/Log.class"));

        assertFalse(loader.isSystemPath("com.sg.talrolor.Main"));
        assertFalse(loader.isSystemPath("com/sg/java/Tool.class"));
        assertFalse(loader.isSystemPath("org.apache.commons.io.FileUtils"));
        // Shares the javafx letters but not the package, so a prefix matches only at a package
        // boundary.
        assertFalse(loader.isSystemPath("javafxtra.Widget"));
    }
}
