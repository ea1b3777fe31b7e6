/*
 * Determines which margin library build is active by reading the first line of a classpath
 * resource and mapping that version string to a platform type.
 */
package com.bralador.tos.margin;

import com.devexperts.tos.enums.PlatformDcType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class TdamlHelper {

    private static final String TDA_VERSION_PREFIX = "2";

    private TdamlHelper() {

    }

    public static PlatformDcType getActiveLibraryType() {
        return getActiveLibraryType(getActiveLibraryVersion());
    }

    /**
     * Null means the version could not be read; otherwise only the prefix decides, e.g. "2.4" maps
     * to TDA and "1.9" maps to SCHW.
     */
    public static PlatformDcType getActiveLibraryType(String version) {
        return version == null ? PlatformDcType.UNKNOWN : version.startsWith(TDA_VERSION_PREFIX) ? PlatformDcType.TDA : PlatformDcType.SCHW;
    }

    public static String getActiveLibraryVersion() {
        // A missing resource gives a null URL whose openStream throws inside the try, and an empty
        // file makes readLine return null, so every failure ends as null.
        URL url = TdamlHelper.class.getClassLoader().getResource("margin.library.version");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()))) {
            return r.readLine();
        } catch (Exception e) {
            return null;
        }
    }

}
