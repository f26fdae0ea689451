package com.fendabex.adiscope.core.offerwall.adv.act;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The offerwall screen OfferwallAdImpl opens. Until the offerwall list screen
 * (offerwallv2.ui.main.AdiscopeOfferwallActivity) is in the build and joined here, it names the
 * unit it was opened for.
 */
public class AdvancedOfferwallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Offerwall " + getIntent().getStringExtra("BUNDLE_UNIT_ID"));
        setContentView(text);
    }
}
