/*
 * Declares an empty public class with no fields or methods.
 */
package co.mellevel.lib.stat.reserved;

public class Placeholder {
}
