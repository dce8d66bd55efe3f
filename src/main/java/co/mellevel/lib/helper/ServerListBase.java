package co.mellevel.lib.helper;

/**
 * Base of the server list flavours that reuse the requests of {@link ServerListFetcher} with other paths and rules.
 */
public abstract class ServerListBase extends ServerListFetcher {

    @Override
    public boolean isSpecialType() {
        return false;
    }
}
