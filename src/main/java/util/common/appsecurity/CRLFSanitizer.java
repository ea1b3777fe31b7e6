/*
 * Strips CR and LF characters, raw or percent-encoded in any letter case, from a string; null,
 * empty and clean input come back unchanged.
 */
package util.common.appsecurity;

import com.veracode.annotation.CRLFCleanser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CRLFSanitizer implements Sanitizer {

    private static final Pattern CRLF_PATTERN = Pattern.compile( "(%0a|%0d|\\r|\\n)++",Pattern.CASE_INSENSITIVE );

    @CRLFCleanser
    @Override
    public String sanitize( String input ) {
        String userInput = input;
        if( userInput != null && !userInput.isEmpty() ) {
            Matcher matcher = CRLF_PATTERN.matcher( userInput );
            if( matcher.find() ) {
                userInput = matcher.replaceAll( "" );
                // Marks altered text, so "a%0Db" becomes "ab - Sanitized".
                userInput += " - Sanitized";
            }
        }
        return userInput;
    }
}
