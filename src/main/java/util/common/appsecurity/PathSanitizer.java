package util.common.appsecurity;

import com.veracode.annotation.FilePathCleanser;

import java.util.regex.Pattern;

/*
 * Sanitizes an untrusted filesystem pathname.
 * The pathname is returned unchanged if it matches PATH_PATTERN, otherwise null is returned.
 */

class PathSanitizer implements Sanitizer {


    // Accepts 5 to 100 characters, each one of a-z, A-Z, 0-9, '_', '-', ':', '/', '\',
    // or a '.' that is not followed by another '.', so the ".." sequence is rejected.
    private static final Pattern PATH_PATTERN = Pattern.compile(
        "([a-zA-Z0-9_\\-:/\\\\]"
        // or
            + "|(\\.(?!\\.))){5,100}+");


    @FilePathCleanser
    @Override
    public String sanitize(String untrustedPath) {
        // matches() needs the whole string to fit, so "a/b.txt" passes, while "../x/y", anything
        // under 5 or over 100 characters, and null all give null. Callers must handle null.
        if( untrustedPath != null && PATH_PATTERN.matcher(untrustedPath).matches() ) {
            return untrustedPath;
        } else {
            return null;
        }
    }
}
