/*
 * Thrown by AppTypeHelper when the configured app type has no matching AppTypeInfo.
 */
package co.mellevel.lib.helper;

public class AppTypeNotFoundException extends Exception {

    public AppTypeNotFoundException(String message) {
        super(message);
    }
}
