/*
 * Declares a checked exception type that carries no message or cause.
 */
package co.mellevel.lib.net;

public class AuthorizeException extends Exception {
    
    public AuthorizeException() {
    }

}
