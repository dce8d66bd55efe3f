/*
 * Adds nothing to Port, so its state is only the inherited public fields.
 */
package co.mellevel.lib.model;

public class PlainPort extends Port {
}
