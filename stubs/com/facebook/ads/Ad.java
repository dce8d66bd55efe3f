// Stand-in for Facebook Audience Network 4.x (com.facebook.ads), not served here: an ad object handed to listeners.
package com.facebook.ads;

public interface Ad {
}
