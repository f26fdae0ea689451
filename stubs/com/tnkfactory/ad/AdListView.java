/* Stand-in for the TNK Factory ad list (an ad network, not served): a plain view that names the network and the user. */
package com.tnkfactory.ad;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdListView extends TextView {
    private TnkAdListener listener;

    AdListView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(0xFFFFFFFF);
        setBackgroundColor(0xFF2E5E8C);
    }

    public void setListener(TnkAdListener listener) {
        this.listener = listener;
    }

    public void loadAdList() {
        setText("TNK offerwall\nuser: " + TnkSession.userName + "\nheader " + TnkStyle.AdWall.Header.height
                + ", tag " + TnkStyle.AdWall.Item.Tag.pointLabelFormat);
        if (listener != null) {
            listener.onLoad();
            listener.onShow();
        }
    }
}
