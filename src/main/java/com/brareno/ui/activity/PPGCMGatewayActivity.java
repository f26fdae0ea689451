/*
 * Opens as a full-screen window with no title that may appear over the lock screen, reads a push
 * message's type, text, link and extras from its launch intent, and then leaves. When the intent
 * is flagged for it, the action for the message type runs first. AD opens its link in a browser
 * and GAME launches the app whose package name is in the link field. GIFT, FIGHT and ALARM bring
 * this app's launch activity forward, the last two with an execute type and extra info. Each
 * branch of onCreate ends in callFinish, which releases any wake lock and finishes.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.PPLog;
import com.brareno.ui.internal.UIHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * GCM 알림을 받아 타입별 동작을 수행하는 gateway Activity 이다.
 */
public class PPGCMGatewayActivity extends Activity {

    private static final String EXECUTE_TYPE_FIGHT = "fight";
    private static final String EXECUTE_TYPE_ALARM = "alarm";
    /**
     * Holds the lock while the screen is forced on; it is null when none is held, which screenOff
     * relies on.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Created on the first startOffTimer call and reused afterwards.
     */
    private Handler mHandler = null;
    private String strTitle = null;
    private String strContent = null;
    private String strUrl = null;
    private MSGTYPE msgType;
    /**
     * These start as empty strings, but onCreate replaces them with getString results, which are
     * null for absent keys.
     */
    private String strExtraInfo = "";
    private String bgTopImageUrl = "";
    private String bgBottomImageUrl = "";
    private String bgTopImagePath = "";
    private String bgBottomImagePath = "";
    /**
     * getInt yields 0 when "gcm_bg_color" is absent.
     */
    private int bgColor = 0;

    /**
     * Types carried in the "gcm_type" extra; doAction picks its action by them.
     */
    public enum MSGTYPE {
        AD, GAME, GIFT, FIGHT, ALARM
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This flag lets the window show above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // With no extras there is nothing to act on, so the activity finishes at once.
        if (null == extra) {
            PPLog.e("pplus_gcm", "message is malformed.");
            callFinish();
            return;
        } else {
            // The type is stored in the bundle as the enum value itself, so a cast recovers it; a
            // missing key gives null, which matches no branch in doAction.
            msgType = (MSGTYPE) extra.get("gcm_type");
            strTitle = intent.getExtras().getString("gcm_title");
            strContent = intent.getExtras().getString("gcm_content");
            // strUrl is set only for a non-empty link and otherwise stays null.
            if (!TextUtils.isEmpty(intent.getExtras().getString("gcm_url"))) {
                strUrl = intent.getExtras().getString("gcm_url");
            }
            strExtraInfo = intent.getExtras().getString("extra_info");
            bgTopImageUrl = intent.getExtras().getString("gcm_bg_top_img_url");
            bgBottomImageUrl = intent.getExtras().getString("gcm_bg_bottom_img_url");
            bgTopImagePath = intent.getExtras().getString("gcm_bg_top_img_path");
            bgBottomImagePath = intent.getExtras().getString("gcm_bg_bottom_img_path");
            bgColor = intent.getExtras().getInt("gcm_bg_color");

            // Message contents are logged only at debug level or in forced debug mode.
            if (PPCore.isLoggable(LogLevel.DEBUG) || PPLog.checkForcedDebugMode()) {
                PPLog.d("pplus_gcm", "msgType: "+msgType);
                PPLog.d("pplus_gcm", "strTitle: "+strTitle);
                PPLog.d("pplus_gcm", "strContent: "+strContent);
                if (!TextUtils.isEmpty(strUrl)) {
                    PPLog.d("pplus_gcm", "strUrl: "+strUrl);
                }
            }

            // The message's action runs only when the "gcm_noti" extra is true.
            if (intent.getBooleanExtra("gcm_noti", false)) {
                doAction();
                callFinish();
                return;
            } else if (intent.getBooleanExtra("gcm_gcm", false)) {
                PPLog.e("pplus_gcm", "not reachable... ");
                onBackPressed();
                return;
            }
        }

        // Intents carrying neither flag simply finish.
        callFinish();
    }

    private void doAction() {
        // A null type matches no branch, and AD with an empty link only logs, so in both cases
        // nothing is launched.
        if(msgType == MSGTYPE.AD) {
            if(!TextUtils.isEmpty(strUrl)) {
                openUrl(this, strUrl);
            } else
                Log.v("pplus", "GCM: URL is null ");

        } else if(msgType == MSGTYPE.GAME) {
            PackageManager packageManager = getApplication().getPackageManager();
            // For GAME, strUrl holds a package name. That app is launched if installed with a
            // launcher activity; otherwise this app is brought forward.
            if (!TextUtils.isEmpty(strUrl) && UIHelper.isPackageExists(this, strUrl)
                    && packageManager.getLaunchIntentForPackage(strUrl) != null) {
                startActivity(packageManager.getLaunchIntentForPackage(strUrl));
            } else {
                // CLEAR_TOP removes activities above an existing instance of the launch activity
                // in its task instead of stacking a new copy on top.
                Intent i = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else if(msgType == MSGTYPE.GIFT) {
            PackageManager packageManager = getApplication().getPackageManager();
            Intent i = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if(msgType == MSGTYPE.FIGHT) {
            PackageManager packageManager = getApplication().getPackageManager();
            Intent i = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            // FIGHT and ALARM hand execute_type and extra_info to the launch activity; SINGLE_TOP
            // with CLEAR_TOP lets an existing top instance receive them through onNewIntent
            // instead of being recreated.
            i.putExtra("execute_type", EXECUTE_TYPE_FIGHT);
            i.putExtra("extra_info", strExtraInfo);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } else if(msgType == MSGTYPE.ALARM) {
            PackageManager packageManager = getApplication().getPackageManager();
            Intent i = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
            i.putExtra("execute_type", EXECUTE_TYPE_ALARM);
            i.putExtra("extra_info", strExtraInfo);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    private void wakeUpDevice(Context context) {
        PPLog.v("pplus_gcm", "GCM: Wake Up Device");

        if (UIHelper.checkManifestPermission(context, "android.permission.WAKE_LOCK")) {
            screenOn();
            startOffTimer();
        } else
            PPLog.v("pplus_gcm", "GCM: check 'WAKE_LOCK' permission on AndroidManifest.xml");
    }

    /**
     * The wake lock is released before finishing so the screen is not held on after the activity
     * leaves.
     */
    private void callFinish() {
        stopOffTimer();
        screenOff();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Starting the home intent takes the user to the launcher rather than back into the
        // previous task.
        Intent defineIntent = new Intent(Intent.ACTION_MAIN);
        defineIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(defineIntent);
        callFinish();
    }

    /**
     *  외부 브라우저로 연결한다..
     */
    private void openUrl(Context ctx, String shopUrl) {
        // A blank or whitespace-only link is ignored.
        if (TextUtils.isEmpty(shopUrl) || shopUrl.trim().length() < 1)
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The method takes any Context, and starting an activity from a non-activity context
            // needs NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(shopUrl));
            ctx.startActivity(intent);
            // The activity finishes here only when a browser started; if no app handles the link,
            // the exception is logged and the caller's callFinish still finishes it.
            finish();
        } catch (ActivityNotFoundException e) {
            PPLog.e("pplus_gcm", "Intent.ActionView can't address ... " + shopUrl, e);
        }
    }

    private void startOffTimer() {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        // After 10000 ms (10 seconds) the wake lock is released even if the activity is still
        // open.
        mHandler.postDelayed(new Runnable()
        {
            public void run() {
                screenOff();
            }
        } , 10000);
    }

    private void stopOffTimer() {
        if(mHandler != null) {
            mHandler.removeMessages(0);
        }
    }

    @SuppressWarnings("deprecation")
    private void screenOn() {
        PowerManager pm= (PowerManager)getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the lock has no
        // timeout and stays held until screenOff releases it.
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP ,"MYPOP");
        mWakeLock.acquire(); // 화면 켜기

    }

    private void screenOff() {
        // The null check makes repeated calls harmless, and clearing the field stops the same lock
        // from being released twice.
        if(mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private void loadImage(ImageView iv, String imagePath) {
        // imagePath names either a drawable resource after "R.drawable." or a file under assets
        // after "assets/"; any other path leaves the view unchanged.
        if (imagePath.startsWith("R.drawable.")) {
            String resName = imagePath.substring("R.drawable.".length());
            // getIdentifier returns 0 when no drawable has that name.
            int resId = getApplicationContext().getResources().getIdentifier(resName, "drawable", getPackageName());
            iv.setImageResource(resId);
        } else if (imagePath.startsWith("assets/")) {
            String imagePathName = imagePath.substring("assets/".length());
            try {
                // get input stream
                InputStream is = getAssets().open(imagePathName);
                // load image as Drawable
                BitmapDrawable bgDrawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
                // set background
                iv.setImageDrawable(bgDrawable);

            } catch (IOException e) {
                // A failed asset read is only printed, and the view keeps its current image.
                e.printStackTrace();
            }
        }
    }
}
