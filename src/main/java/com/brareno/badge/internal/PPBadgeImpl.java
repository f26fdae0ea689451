/*
 * Updates the launcher badge count, either at once by broadcast or later through an AlarmManager
 * broadcast to PPReceiver. Each setBadgeCount cancels the pending alarm first, then either
 * notifies or arms a new alarm and caches the count and fire time. reRegisterBadge reads that
 * cached data to re-arm the alarm for the remaining time, and getBadgeCount returns the last
 * notified count.
 */
package com.brareno.badge.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.brareno.PPReceiver;
import com.brareno.app.util.PPAppUtil;
import com.brareno.badge.PPBadge;
import com.brareno.badge.model.BadgeSaveData;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.base.manager.PPGsonManager;

public class PPBadgeImpl implements PPBadge {

    private static final PPLogger logger = PPLoggerFactory.getLogger(PPBadgeImpl.class);

    public static final String ACTION_BADGE = "com.brareno.badge";
    private static final String KEY_BADGE = "pp_badge";
    private static final String KEY_BADGE_COUNT = "pp_badge_count";
    /**
     * A fixed request code and action make every PendingIntent here match the same one, so a later
     * cancel or set replaces the earlier alarm.
     */
    private static final int REQ_BADGE_CODE = 2488;

    @Override
    public void setBadgeCount(Context context, final int count, final long intervalTime) {
        logger.i("setBadgeCount, count : %d, intervalTime : %d", count, intervalTime);

        // Cancelling first keeps at most one delayed update pending and clears its saved data.
        cancelBadgeCount(context);

        // A zero interval notifies at once and leaves no alarm or saved data behind.
        if (intervalTime == 0) {
            notifyBadgeCount(context, count);
            return;
        }

        Intent intent = new Intent(context, PPReceiver.class);
        intent.setAction(ACTION_BADGE);
        intent.putExtra("badge_count", count);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_BADGE_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Wall-clock fire time, e.g. an interval of 60000 at time T fires at T+60000; RTC alarms
        // do not wake a sleeping device.
        long aliveTime = System.currentTimeMillis() + intervalTime;
        alarmManager.set(AlarmManager.RTC, aliveTime, pendingIntent);

        // reRegisterBadge()에서 알람을 다시 등록할 수 있도록 데이터 저장
        saveBadgeData(count, aliveTime);
    }

    @Override
    public int getBadgeCount() {
        return PPDataCacheManager.getInt(KEY_BADGE_COUNT, 0);
    }

    private void cancelBadgeCount(Context context) {
        logger.i("cancelBadge");

        Intent intent = new Intent(context, PPReceiver.class);
        intent.setAction(ACTION_BADGE);
        // FLAG_NO_CREATE returns null when no matching alarm exists, so nothing is created just to
        // be cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_BADGE_CODE, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        PPDataCacheManager.remove(KEY_BADGE);
    }

    public void notifyBadgeCount(Context context, int count) {
        // notify
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", PPAppUtil.getLauncherClassName(context));
        intent.putExtra("badge_count", count);
        context.sendBroadcast(intent);

        // The count is recorded for getBadgeCount, and saved data is dropped because no update is
        // pending anymore.
        PPDataCacheManager.putInt(KEY_BADGE_COUNT, count);
        PPDataCacheManager.remove(KEY_BADGE);
    }

    public void reRegisterBadge(Context context) {
        BadgeSaveData data = getBadgeData();
        if (data == null) {
            return;
        }

        // Remaining delay, e.g. saved fire time T+60000 at now T+20000 re-arms for 40000; a past
        // time cancels, and exactly zero notifies at once.
        long intervalTime = data.getAliveTime() - System.currentTimeMillis();
        if (intervalTime < 0) {
            cancelBadgeCount(context);
            return;
        }

        setBadgeCount(context, data.getCount(), intervalTime);
    }

    private BadgeSaveData getBadgeData() {
        // No saved data means no alarm is waiting to be re-armed.
        String data = PPDataCacheManager.getString(KEY_BADGE, null);
        if (data == null) {
            return null;
        }

        return PPGsonManager.getInstance().fromJson(data, new TypeToken<BadgeSaveData>() {
        }.getType());
    }

    private void saveBadgeData(int count, long aliveTime) {
        PPDataCacheManager.putString(KEY_BADGE, PPGsonManager.getInstance().toJson(new BadgeSaveData(count, aliveTime)));
    }
}
