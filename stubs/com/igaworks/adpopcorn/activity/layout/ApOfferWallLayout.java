/*
 * Stand-in for the IGAWorks Adpopcorn offerwall view (an ad network, not served): a plain view that
 * names the network and the user id.
 */
package com.igaworks.adpopcorn.activity.layout;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.igaworks.IgawCommon;
import com.igaworks.adpopcorn.style.ApStyleManager;

public class ApOfferWallLayout extends TextView {
    public ApOfferWallLayout(Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
    }

    public void show() {
        setBackgroundColor(ApStyleManager.getThemeColor());
        setText("Adpopcorn offerwall\nuser: " + IgawCommon.getUserId());
    }

    public void resume(boolean refresh) {
        show();
    }

    public void destroy() {
        setText(null);
    }
}
