/*
 * Tests WinTools, which loads a native library and exposes registry open, query and close calls.
 * The missing-library case must run first because WinTools loads its library once per JVM, so a
 * later failing load could not be observed. The second test writes the registry file, then opens a
 * key and queries values under it, and closes the key in a finally block.
 */
package welroren.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Reads values through WinTools and the registry stand-in built into target/; the failing load runs
 * first, since WinTools loads its library only once.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WinToolsTest {

    private static final long HKEY_LOCAL_MACHINE = 0x80000002L;

    @Test
    @Order(1)
    void missingLibraryGivesIOException() {
        // The path is made absolute before it reaches WinTools.
        IOException e = assertThrows(IOException.class, () -> new WinTools(Path.of("target/missing.so").toAbsolutePath().toString()));
        assertTrue(e.getMessage().startsWith("Cannot load DLL: "), e.getMessage());
    }

    @Test
    @Order(2)
    void readsValuesUnderOpenedKey() throws IOException {
        // The registry file named by WINTOOLS_REGISTRY in the surefire configuration.
        Files.writeString(Path.of("target/registry.txt"), "HKEY_LOCAL_MACHINE\\SOFTWARE\\Other\\Path=x\n"
                + "HKEY_LOCAL_MACHINE\\SOFTWARE\\Welroren\\SecSigner\\Path=C:\\secsigner\n"
                + "HKEY_LOCAL_MACHINE\\SOFTWARE\\Welroren\\SecSigner\\Version=4.2=final\n");
        WinTools tools = new WinTools(Path.of("target/libwintools.so").toAbsolutePath().toString());
        long key = tools.regOpenKeyEx(HKEY_LOCAL_MACHINE, "SOFTWARE\\Welroren\\SecSigner", 0x20019L);
        try {
            assertEquals("C:\\secsigner", tools.regQueryValueEx(key, "Path"));
            // Querying "version" finds the Version line, so value names match regardless of case;
            // only the first '=' after the name splits the line, keeping "4.2=final" whole.
            assertEquals("4.2=final", tools.regQueryValueEx(key, "version"));
            // A value absent under the opened key throws; the Path under SOFTWARE\Other is never
            // returned, so lookups stay within the opened key.
            assertThrows(IOException.class, () -> tools.regQueryValueEx(key, "Missing"));
        } finally {
            // Closes the key even when an assertion above fails.
            tools.regCloseKey(key);
        }
        assertThrows(IOException.class, () -> tools.regOpenKeyEx(HKEY_LOCAL_MACHINE, "SOFTWARE\\Missing", 0x20019L));
    }
}
