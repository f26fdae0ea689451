/*
 * Exercises push end to end under Robolectric, with the app configured the way a game would
 * configure it. Registration requests go to a messaging service that serve() runs by hand, and
 * GCMRegistrar stores the resulting id and the retry backoff. Incoming messages become
 * notifications tagged by type, and tap() follows a notification through PPGCMGatewayActivity to
 * the activity it finally opens. Local alarm pushes run the same path when their scheduled alarm
 * fires. The service's availability and both push-allow settings are static across tests and are
 * reset after each one.
 */
package com.brareno.google.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brareno.SdkTests;
import com.brareno.auth.PPAuth;
import com.brareno.auth.internal.PPAuthImpl;
import com.brareno.push.PPPushFcm;
import com.brareno.push.PPPushLocal;
import com.brareno.ui.PPImpl;
import com.brareno.ui.activity.PPGCMGatewayActivity;
import com.google.android.gsf.CloudMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import platform.PlatformServer;

/** Server push, local alarm push and the push tap, from the facade's calls and the service's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class GCMBroadcastReceiverTest {
    /**
     * Member id under which PlatformServer keys push tokens and consent.
     */
    private static final long MEMBER = 9101;
    /**
     * A gift-type message ("Gift arrived", "5 hearts") that is shown only while a member is logged
     * in.
     */
    private static final String GIFT = "{\"title\":\"선물 도착\",\"content\":\"하트 5개\",\"type\":\"gift\"}";
    private Application app;
    private PPImpl pp;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startAsTheGame() {
        app = (Application) SdkTests.start();
        pp = (PPImpl) PPImpl.initialize(app, new Handler(Looper.getMainLooper()));
        // PlatformServer.address() is host:port; the two parts become the develop server host and
        // port.
        String[] host = PlatformServer.address().split(":");
        // The registration ids checked at 407 start with the sender id 1234567890.
        pp.setProperties("{\"app_id\":\"1\", \"app_key\":\"test_app_key\", \"app_secret\":\"test_app_secret\","
                + " \"target_server\":0, \"android_gcm_sender_id\":\"1234567890\", \"develop_env_server_host\":\""
                + host[0] + "\", \"develop_env_server_port\":" + host[1] + "}");
        // The device has the messaging service's framework.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        // Installing the framework package lets the SDK find the messaging service on the device.
        shadowOf(app.getPackageManager()).installPackage(gsf);
        SdkTests.login(MEMBER);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // Restores static state that the tests change, so that one test's settings do not carry
        // into the next.
        CloudMessagingService.available = true;
        PPPushLocal.Factory.getInstance().setPushAllow(true);
        PPPushFcm.clearPushAllow();
    }

    /** The messaging service answers the request the app started (Robolectric only records it). */
    private void serve() {
        // Robolectric only records the started service, so this checks that it targets the
        // framework package and then runs the service on that request.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.gsf", request.getPackage());
        Robolectric.buildService(CloudMessagingService.class, request).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sends the alarm's PendingIntent and runs the work it queues on the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String register() throws Exception {
        // Registration completes asynchronously, so this waits until GCMRegistrar reports
        // registered before reading the id.
        pp.startGCMService(app);
        serve();
        SdkTests.waitFor(() -> GCMRegistrar.isRegistered(app));
        return GCMRegistrar.getRegistrationId(app);
    }

    private Notification shown(String type) {
        // Notifications are tagged with the package name and the message type, always with id 0.
        return notifications.getNotification(app.getPackageName() + ":" + type, 0);
    }

    /** The activity the notification's tap starts, after the gateway acted on it. */
    private Intent tap(Notification notification) throws Exception {
        // A tap first reaches the gateway activity, and creating it starts the activity the push
        // type calls for.
        notification.contentIntent.send();
        Intent gateway = shadowOf(app).getNextStartedActivity();
        assertEquals(PPGCMGatewayActivity.class.getName(), gateway.getComponent().getClassName());
        Robolectric.buildActivity(PPGCMGatewayActivity.class, gateway).create();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void registersWithTheServiceAndThePlatform() throws Exception {
        String id = register();
        assertTrue(id.startsWith("1234567890:"));
        assertEquals(id, PlatformServer.pushTokens.get(MEMBER));
        assertEquals(true, PlatformServer.pushAllow.get(MEMBER));
        assertTrue(pp.isPushAllow());

        // Consent goes to the platform; a registered app only sends its id again.
        pp.setPushAllow(false);
        SdkTests.waitFor(() -> !pp.isPushAllow());
        assertEquals(false, PlatformServer.pushAllow.get(MEMBER));
        // Because the app is already registered, no new service request starts; the id is only
        // sent again, and consent returns to true on the server.
        pp.doGCMService(app);
        assertNull(shadowOf(app).getNextStartedService());
        SdkTests.waitFor(() -> pp.isPushAllow());
        assertEquals(true, PlatformServer.pushAllow.get(MEMBER));
    }

    @Test
    public void unavailableServiceIsRetriedWithBackoff() throws Exception {
        CloudMessagingService.available = false;
        pp.startGCMService(app);
        serve();
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        // The first retry falls within 1500 to 4500 ms of now, around a 3000 ms backoff, and the
        // stored backoff doubles to 6000 for the next failure.
        long wait = retry.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(wait >= 1500 && wait < 4500);
        assertEquals(6000, GCMRegistrar.getBackoff(app));
        assertFalse(GCMRegistrar.isRegistered(app));

        // The retry asks again; still down: the next wait doubles.
        fire(retry);
        serve();
        // A second failure doubles the backoff again, from 6000 to 12000 ms.
        assertEquals(12000, GCMRegistrar.getBackoff(app));
        CloudMessagingService.available = true;
        fire(alarms.getNextScheduledAlarm());
        serve();
        SdkTests.waitFor(() -> GCMRegistrar.isRegistered(app));
        // A successful registration resets the backoff to 3000 ms.
        assertEquals(3000, GCMRegistrar.getBackoff(app));

        // A retry not made by this process is ignored.
        app.sendBroadcast(new Intent("com.brareno.google.android.gcm.intent.RETRY").setPackage(app.getPackageName())
                .putExtra("token", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushIsShownAndItsTapOpensWhatItsTypeSays() throws Exception {
        String id = register();
        // The title's HTML is stripped, including the unmatched closing tag; the message also sets
        // a title colour, high priority and a background image served by PlatformServer.
        assertTrue(CloudMessagingService.send(app, id, "{\"title\":\"<b>이벤트</b> 시작</b>\",\"content\":\"지금 참여\","
                + "\"type\":\"ad\",\"url\":\"http://example.com/event\",\"title_color\":\"FFFF0000\",\"priority\":\"high\","
                + "\"noti_bg_image_url\":\"http://" + PlatformServer.address() + "/image/ff0000.png\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification ad = shown("ad");
        assertEquals("이벤트 시작", ad.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("지금 참여", ad.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.PRIORITY_HIGH, ad.priority);
        // The default vibrate flag is off; the explicit four-step pattern (0, 400, 200, 400 in
        // PPGCMContainerTest) is used instead.
        assertEquals(0, ad.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(4, ad.vibrate.length);
        // The background image becomes the notification's picture.
        assertTrue(ad.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent opened = tap(ad);
        // An ad push opens its url with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/event", opened.getDataString());

        // GAME: the named package when installed, else this app; FIGHT: this app with the extras.
        CloudMessagingService.send(app, id, "{\"title\":\"t\",\"content\":\"c\",\"type\":\"game\",\"url\":\"com.example.other\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The named package is not installed, so the tap opens this app's activity instead.
        assertEquals("com.unity3d.player.UnityPlayerActivity", tap(shown("game")).getComponent().getClassName());
        CloudMessagingService.send(app, id, "{\"title\":\"t\",\"content\":\"c\",\"type\":\"fight\",\"extra_info\":\"room=7\"}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent fight = tap(shown("fight"));
        // A fight push opens this app and passes its type and extra_info as extras.
        assertEquals("fight", fight.getStringExtra("execute_type"));
        assertEquals("room=7", fight.getStringExtra("extra_info"));
    }

    @Test
    public void messagesNotShown() throws Exception {
        String id = register();
        // No message, a type the SDK has no action for, no member logged in.
        CloudMessagingService.send(app, id, "");
        CloudMessagingService.send(app, id, "{\"title\":\"t\",\"content\":\"c\",\"type\":\"quiz\"}");
        shadowOf(Looper.getMainLooper()).idle();
        ((PPAuthImpl) PPAuth.Factory.getInstance()).setLoginResult(null);
        CloudMessagingService.send(app, id, GIFT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        SdkTests.login(MEMBER);
        CloudMessagingService.send(app, id, GIFT);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the member logs in again, the same gift message shows.
        assertEquals(1, notifications.size());
    }

    @Test
    public void localAlarmPushIsShownWhenAllowed() throws Exception {
        // The first argument is the alarm's id, which cancelAlarm uses at 513.
        pp.registerAlarm(5, 60000, "{\"title\":\"하트 충전\",\"content\":\"하트가 가득 찼어요\",\"type\":\"alarm\",\"extra_info\":\"heart\"}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        fire(alarm);
        Notification shown = shown("alarm");
        assertEquals("하트가 가득 찼어요", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opened = tap(shown);
        assertEquals("alarm", opened.getStringExtra("execute_type"));
        assertEquals("heart", opened.getStringExtra("extra_info"));

        // Local pushes off: the alarm shows nothing; a cancelled alarm is gone.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        pp.setLocalPushAllow(false);
        // Fires the same alarm again with local push off.
        fire(alarm);
        assertEquals(0, notifications.size());
        pp.registerAlarm(6, 60000, GIFT);
        pp.cancelAlarm(6);
        // The first alarm was already taken from the queue at 499, so nothing remaining means
        // alarm 6 was removed when cancelled.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
