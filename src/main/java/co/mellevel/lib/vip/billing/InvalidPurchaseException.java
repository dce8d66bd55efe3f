/*
 * Declares a distinct unchecked subtype of IllegalStateException with no added members.
 */
package co.mellevel.lib.vip.billing;

public class InvalidPurchaseException extends IllegalStateException {
}
