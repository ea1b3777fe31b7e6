/*
 * Checks TdamlHelper's reading of the active library version and type, and checks that
 * TDAMLVersionCheckerImpl does not throw when its exit flag is false.
 */
package com.bralador.tos.margin;

import static org.junit.jupiter.api.Assertions.*;

import com.devexperts.tos.enums.PlatformDcType;
import org.junit.jupiter.api.Test;

class TDAMLVersionCheckerImplTest {

    @Test
    void builtVersionIsTda() {
        final String version = TdamlHelper.getActiveLibraryVersion();
        assertTrue(version.matches("\\d+\\.\\d+.*"), version);
        assertEquals(PlatformDcType.TDA, TdamlHelper.getActiveLibraryType());
        assertDoesNotThrow(() -> new TDAMLVersionCheckerImpl(false, PlatformDcType.TDA).checkTDAMLVersion());
    }

    @Test
    void mismatchIsOnlyLoggedWithoutExitFlag() {
        // A "10.0" version maps to SCHW and a null version maps to UNKNOWN. Even so, a checker
        // built with the exit flag false must return normally.
        assertEquals(PlatformDcType.SCHW, TdamlHelper.getActiveLibraryType("10.0"));
        assertEquals(PlatformDcType.UNKNOWN, TdamlHelper.getActiveLibraryType(null));
        assertDoesNotThrow(() -> new TDAMLVersionCheckerImpl(false, PlatformDcType.SCHW).checkTDAMLVersion());
    }
}
