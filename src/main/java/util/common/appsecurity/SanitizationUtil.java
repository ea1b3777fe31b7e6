/*
 * Public static entry point for the package-private sanitizers, each kept as one shared instance:
 * paths get an accept-or-null check, text gets CRLF stripping.
 */
package util.common.appsecurity;

public class SanitizationUtil {

    private static final Sanitizer PATH_SANITIZER = new PathSanitizer();
    private static final Sanitizer CRLF_SANITIZER = new CRLFSanitizer();

    public static String sanitizePath( String untrustedPath ) {

        return PATH_SANITIZER.sanitize( untrustedPath);
    }

    public static String sanitizeCRLF( String input ) {

        return CRLF_SANITIZER.sanitize( input);
    }
}
