/*
 * IOException subtype without a message constructor, so its message is null.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class RespNotJsonException extends IOException {
}
