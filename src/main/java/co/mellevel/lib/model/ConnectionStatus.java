package co.mellevel.lib.model;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;

import java.io.Serializable;

/**
 * The user session the API hands out at activation, with the VIP subscription when there is one.
 */
public class ConnectionStatus implements Serializable {
    /**
     * user id of a user the API refuses
     */
    public static final int UNSET = -1;

    public int userId;
    public String token;
    public String uid;
    public int status;
    private Subscription subscription;

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    /**
     * @return whether the session may use the VIP servers: its subscription is valid
     */
    public boolean isConnectable() {
        // A session without a subscription gets no VIP servers.
        if (subscription == null) {
            return false;
        }
        try {
            return AppTypeHelper.getInfo().isSubscriptionValid(subscription);
        } catch (AppTypeNotFoundException e) {
            // An unknown app type also means no VIP servers.
            return false;
        }
    }
}
