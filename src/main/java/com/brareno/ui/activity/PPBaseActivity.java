package com.brareno.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;

/**
 * Base of the facade's screens: they take the orientation the game set in its properties.
 */
public class PPBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PPImpl.getInstanceIfValid() != null) {
            setRequestedOrientation(UIHelper.getScreenOrientation());
        }
    }
}
