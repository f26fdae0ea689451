package com.brareno;

import android.content.Intent;

/**
 * The SDK screen for the person certification. It is singleTask and receives the certification
 * app's return link (a VIEW intent), which the certification screen reads from getIntent() in
 * onResume; so a new intent only replaces the activity's intent and keeps the screen.
 */
public class PPSingleTaskActivity extends PPActivity
{
    @Override
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
    }
}
