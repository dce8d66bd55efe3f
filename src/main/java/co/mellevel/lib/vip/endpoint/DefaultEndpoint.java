/*
 * Uses BaseEndpoint unchanged, including its buy path and welcome screen.
 */
package co.mellevel.lib.vip.endpoint;

public class DefaultEndpoint extends BaseEndpoint {
}
