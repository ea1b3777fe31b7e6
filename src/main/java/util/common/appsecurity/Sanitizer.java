/*
 * One-method contract letting SanitizationUtil hold each string cleaner behind one type.
 */
package util.common.appsecurity;

interface Sanitizer {

    public String sanitize( String input );
}
