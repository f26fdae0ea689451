/*
 * Handles system and app broadcasts for local push, push clicks and badge counts. It initializes
 * the base layer first, because the receiver can be the first code to run in its process. It then
 * dispatches on the intent action to the push and badge singletons.
 */
package com.brareno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brareno.badge.PPBadge;
import com.brareno.badge.internal.PPBadgeImpl;
import com.brareno.base.PPBase;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.push.PPPush;
import com.brareno.push.PPPushLocal;
import com.brareno.push.internal.PPPushImpl;
import com.brareno.push.internal.PPPushLocalImpl;

public class PPReceiver extends BroadcastReceiver
{
    private static final PPLogger logger               = PPLoggerFactory.getLogger(PPReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent)
    {
        logger.d("receive action : %s", intent.getAction());
        // Done before any dispatch so the singletons below have an application context.
        PPBase.Factory.getInstance().initialize(context);

        try
        {
            // After a reboot, stored local pushes and badges are registered again. Actions that
            // match none of the branches are ignored.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            {
                ((PPPushLocalImpl) PPPushLocal.Factory.getInstance()).reRegisterPush(context);
                ((PPBadgeImpl) PPBadge.Factory.getInstance()).reRegisterBadge(context);
            }
            else if (PPPushLocalImpl.ACTION_PUSH_LOCAL.equals(intent.getAction()))
            {
                ((PPPushImpl) PPPush.Factory.getInstance()).notifyPush(context, intent.getStringExtra("message"), "local");
                ((PPPushLocalImpl) PPPushLocal.Factory.getInstance()).removePushMsg(intent.getIntExtra("push_id", 0));
            }
            else if (PPPushImpl.ACTION_PUSH_CLICK.equals(intent.getAction()))
            {
                ((PPPushImpl) PPPush.Factory.getInstance()).clickPush(context, intent.getStringExtra(PPPushImpl.EXTRA_PUSH_CLICK_INFO));
            }
            else if (PPBadgeImpl.ACTION_BADGE.equals(intent.getAction()))
            {
                ((PPBadgeImpl) PPBadge.Factory.getInstance()).notifyBadgeCount(context, intent.getIntExtra("badge_count", 0));
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so a bad broadcast does not crash the process.
            logger.e("Receiver Error : ", e);
        }
    }
}
