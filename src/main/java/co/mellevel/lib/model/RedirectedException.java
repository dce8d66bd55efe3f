/*
 * IOException subtype with a message-only constructor.
 */
package co.mellevel.lib.model;

import java.io.IOException;

public class RedirectedException extends IOException {
    public RedirectedException(String detailMessage) {
        super(detailMessage);
    }
}
