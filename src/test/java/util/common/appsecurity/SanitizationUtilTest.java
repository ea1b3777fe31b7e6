/*
 * Tests that SanitizationUtil strips raw and percent-encoded line breaks, marking changed text,
 * and rejects parent-directory paths, while plain input and null pass through.
 */
package util.common.appsecurity;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SanitizationUtilTest {

    @Test
    void removesLineBreaks() {
        // Mixed-case encoded breaks are expected removed too, with a suffix appended only when
        // something changed.
        assertEquals("ab - Sanitized", SanitizationUtil.sanitizeCRLF("a\r\n%0D%0ab"));
        assertEquals("plain text", SanitizationUtil.sanitizeCRLF("plain text"));
        assertNull(SanitizationUtil.sanitizeCRLF(null));
    }

    @Test
    void acceptsOnlyPlainPaths() {
        assertEquals("C:\\cases/in_1.xls", SanitizationUtil.sanitizePath("C:\\cases/in_1.xls"));
        // A ".." segment yields null instead of a trimmed path.
        assertNull(SanitizationUtil.sanitizePath("../etc/passwd"));
        assertNull(SanitizationUtil.sanitizePath(null));
    }
}
