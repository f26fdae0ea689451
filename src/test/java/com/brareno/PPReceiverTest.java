/*
 * Robolectric tests that call PPReceiver directly for local pushes and for badge counts set with a
 * delay. setUp starts the SDK through SdkTests.start and keeps the alarm manager's shadow and the
 * notification manager, so tests can read scheduled alarms and shown notifications. fire replays
 * what a scheduled alarm's PendingIntent would deliver. boot sends BOOT_COMPLETED to find out
 * which saved alarms the receiver sets again. The push test runs register, reboot, fire, click,
 * cancel and disallow in one sequence, so each assertion depends on the state the earlier steps
 * left behind.
 */
package com.brareno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brareno.base.callback.PPCallback;
import com.brareno.push.PPPushLocal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PPReceiverTest {
    private Context app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = SdkTests.start();
        // The shadow is kept rather than the manager itself because only the shadow lists alarms.
        // Its getNextScheduledAlarm takes the earliest alarm off that list, so two reads in a row
        // see different alarms.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What the alarm's PendingIntent delivers, handed to the receiver as the system would. */
    private Intent fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Nothing fires alarms here, so the test takes the intent saved inside the PendingIntent
        // and calls onReceive itself.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // Fails before onReceive runs if the alarm does not target PPReceiver explicitly.
        assertEquals(PPReceiver.class.getName(), intent.getComponent().getClassName());
        new PPReceiver().onReceive(app, intent);
        return intent;
    }

    private void boot() {
        // The intent carries only the action and no component, as a system broadcast would.
        new PPReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void localPushIsShownAndItsClickOpensTheApp() {
        // Holds the pushed message and then "clicked", in order, so heard.get(1) shows the click
        // came after the receive.
        List<Object> heard = new ArrayList<>();
        PPSdk.setOnPushReceivedListener(new PPCallback<String>() {
            @Override
            public void onSuccess(String message) {
                heard.add(message);
            }
        });
        PPSdk.setOnPushClickedListener(new PPCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                heard.add("clicked");
            }
        });

        // Push id 7, due 60000 ms from now.
        PPSdk.PushLocal().registerPush(app, 7, 60000, "하트가 가득 찼어요");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // RTC_WAKEUP means a local push wakes the device; the badge alarm below uses plain RTC.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // After a reboot the saved push is set again.
        boot();
        ShadowAlarmManager.ScheduledAlarm again = alarms.getNextScheduledAlarm();
        // The reboot reuses the saved absolute time and does not add 60000 ms to the boot time.
        assertEquals(alarm.getTriggerAtMs(), again.getTriggerAtMs());

        // The alarm fired is the one set again at boot, not the first one, which was already taken
        // off the list.
        Intent delivered = fire(again);
        assertEquals("com.brareno.push.local", delivered.getAction());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("하트가 가득 찼어요", shown.extras.getString(Notification.EXTRA_TEXT));
        // The received listener gets the message when the notification is shown, before any click.
        assertEquals(List.of("하트가 가득 찼어요"), heard);
        // The shown push is no longer saved: a reboot sets nothing.
        boot();
        // Null here means the boot scheduled nothing, because showing the push removed it from
        // storage.
        assertNull(alarms.getNextScheduledAlarm());

        // The click comes back to the receiver and opens the app's launcher activity.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        // The notification's click goes through the receiver, which then starts the launcher
        // activity and calls the click listener.
        new PPReceiver().onReceive(app, click);
        Intent launched = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerActivity", launched.getComponent().getClassName());
        assertTrue(launched.getStringExtra("push_click_info").contains("하트가 가득 찼어요"));
        assertEquals("clicked", heard.get(1));

        // Cancelled, or not allowed: nothing is shown.
        PPSdk.PushLocal().registerPush(app, 8, 1000, "취소될 알림");
        PPSdk.PushLocal().cancelPush(app, 8);
        // Cancelling id 8 removed its alarm from the shadow's list before it could fire.
        assertNull(alarms.getNextScheduledAlarm());
        // While pushes are disallowed, the alarm for id 9 is still set and fires, but the receiver
        // shows nothing. The count stays at 1, the earlier notification.
        PPPushLocal.Factory.getInstance().setPushAllow(false);
        PPSdk.PushLocal().registerPush(app, 9, 1000, "끈 알림");
        fire(alarms.getNextScheduledAlarm());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Restores the allow flag and clears both listeners so later tests do not inherit them.
        PPPushLocal.Factory.getInstance().setPushAllow(true);
        PPSdk.setOnPushReceivedListener(null);
        PPSdk.setOnPushClickedListener(null);
    }

    /**
     * Scans every broadcast sent so far and keeps the last one with the badge action. It returns
     * the count extra, or -1 if that extra is missing, after checking that the package extra names
     * this app.
     */
    private int lastBadgeBroadcast() {
        List<Intent> sent = shadowOf((android.app.Application) app).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                last = intent;
            }
        }
        assertEquals(app.getPackageName(), last.getStringExtra("badge_count_package_name"));
        return last.getIntExtra("badge_count", -1);
    }

    @Test
    public void badgeNowOrByAlarm() {
        // A delay of 0 applies at once: a broadcast is sent, the count is stored and no alarm is
        // set.
        PPSdk.Badge().setBadgeCount(app, 5, 0);
        assertEquals(5, lastBadgeBroadcast());
        assertEquals(5, PPSdk.Badge().getBadgeCount());
        assertNull(alarms.getNextScheduledAlarm());

        // With a 60000 ms delay the stored count stays 5 until the alarm fires.
        PPSdk.Badge().setBadgeCount(app, 9, 60000);
        assertEquals(5, PPSdk.Badge().getBadgeCount());
        boot();
        // The reboot set the saved alarm again, in place of the first (whose intent is cancelled).
        List<ShadowAlarmManager.ScheduledAlarm> live = new ArrayList<>();
        // The boot cancelled the first alarm's intent and set a new alarm, so both stay listed;
        // only the uncancelled one is live.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).isCanceled()) {
                live.add(alarm);
            }
        }
        assertEquals(1, live.size());
        assertEquals(AlarmManager.RTC, live.get(0).getType());
        assertEquals("com.brareno.badge", fire(live.get(0)).getAction());
        assertEquals(9, lastBadgeBroadcast());
        assertEquals(9, PPSdk.Badge().getBadgeCount());

        // An alarm whose time passed while the device was off is dropped at boot, not fired.
        PPSdk.Badge().setBadgeCount(app, 12, 1000);
        int scheduled = alarms.getScheduledAlarms().size();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        boot();
        assertEquals(scheduled, alarms.getScheduledAlarms().size());
        assertEquals(9, PPSdk.Badge().getBadgeCount());
    }
}
