/* Stand-in for the TNK Factory SDK (an ad network, not served): the ad list's listener. */
package com.tnkfactory.ad;

public interface TnkAdListener {
    void onFailure(int errCode);

    void onClose(int type);

    void onShow();

    void onLoad();
}
