// Stand-in for the CT ad SDK core (not served): how CTAdvanceNative hands its ad layout to the loader of a network.
package com.pridefen.ads.loader;

import android.view.View;

public interface AdViewBinder {
    void bindView(View v);

    View wrapView(View originView);
}
