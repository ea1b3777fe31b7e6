/*
 * Compares the margin library type detected on the classpath with the platform type supplied at
 * construction. On a mismatch it logs an error and, when configured, terminates the JVM. Both
 * constructor values are fixed, so repeated checks give the same outcome unless the classpath
 * resource changes.
 */
package com.bralador.tos.margin;

import com.devexperts.logging.Logging;
import com.devexperts.tos.enums.PlatformDcType;

public class TDAMLVersionCheckerImpl implements TDAMLVersionChecker{

    private static final Logging log = Logging.getLogging(TDAMLVersionCheckerImpl.class);

    private final boolean exitIfVersionWrong;
    private final PlatformDcType platformDc;

    public TDAMLVersionCheckerImpl(boolean exitIfVersionWrong, PlatformDcType platformDc) {
        this.exitIfVersionWrong = exitIfVersionWrong;
        this.platformDc = platformDc;
    }

    @Override
    public void checkTDAMLVersion() {
        // A missing or unreadable version resource yields UNKNOWN, which mismatches any configured
        // type other than UNKNOWN.
        PlatformDcType activeLibraryType = TdamlHelper.getActiveLibraryType();
        if (!activeLibraryType.equals(platformDc)) {
            log.error("Component not using matching platform version of TDAML library, Active margin library type is"
                    + String.format(" [%s] which does not match the one received from system properties [%s]",
                            activeLibraryType, platformDc));
            log.info("exitIfVersionWrong flag value: " + exitIfVersionWrong);
            if (exitIfVersionWrong) {
                // Status 1 ends the whole process, not just this component; with the flag off, the
                // mismatch is only logged.
                System.exit(1);
            }
        }
    }
}
