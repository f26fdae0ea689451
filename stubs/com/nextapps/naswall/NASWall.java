/* Stand-in for the NextApps NAS Wall ("Appang") SDK (an ad network, not served): embeds a plain view naming the network and the user. */
package com.nextapps.naswall;

import android.app.Activity;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NASWall {
    private static TextView embedded;

    public static void init(Activity activity, boolean testMode) {
    }

    public static void embed(RelativeLayout layout, String userId) {
        embedded = new TextView(layout.getContext());
        embedded.setGravity(Gravity.CENTER);
        embedded.setTextColor(0xFFFFFFFF);
        embedded.setBackgroundColor(0xFF3D7A3D);
        embedded.setText("Appang offerwall\nuser: " + userId);
        layout.addView(embedded, new RelativeLayout.LayoutParams(-1, -1));
    }

    public static void embedOnResume() {
        if (embedded != null) {
            embedded.invalidate();
        }
    }
}
