/*
 * Turns a push message's JSON payload into notification settings. The constructor keeps a Context,
 * setGCMMessage reads the keys it knows into fields with fallbacks, and the getters then hand
 * those values to whatever builds the notification. setGCMMessage has to run first, because title,
 * content and type stay null until it succeeds, and available() reports whether they were filled.
 * Colors are stored as eight-digit hex text and only become ARGB ints through argb() when a color
 * getter is called.
 */
package com.brareno.google.android.gcm;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.brareno.core.internal.model.LocalCd;
import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPGCMContainer {
	/**
	 * Each default is AARRGGBB hex with alpha FF, so argb() turns it into an opaque color.
	 */
	private static final String PP_GCM_COLOR_TITLE_DEFAULT = "FFFFFFFF";		// white
	private static final String PP_GCM_COLOR_CONTENT_DEFAULT = "FFAAAAAA";		// gray
	private static final String PP_GCM_COLOR_BG_DEFAULT = "FF000000";			// black
	private static final String PP_GCM_COLOR_NOTI_BG_DEFAULT = "FF000000";		// black
	private static final String PP_GCM_TITLE_WORD = "title";
	private static final String PP_GCM_CONTENT_WORD = "content";
	String title = null;			// GCM message 타이틀
	String content = null;			// GCM message 내용
	String type = null;			// GCM message 링크 타입
	String url = null;			// GCM message 링크 URL
	String titleColorStr;		// GCM message 타이틀 color string(ARGB)
	String contentColorStr;		// GCM message 내용 color string(ARGB)
	String bgNotiColorStr;		// GCM message 상단 영역 배경 color string(ARGB)
	String bigImageUrl = "";
	String bgTopImageUrl = "";
	String bgBottomImageUrl = "";
	String bgTopImagePath = "";
	String bgBottomImagePath = "";
	String bgColor;
	String extraInfo = "";
	String gcmNotificationLargeIcon = "";
	
	int notiBarPriority = 0;
	/**
	 * Sound plus vibrate holds unless a "defaults" key replaces it; the vibrate bit is what makes
	 * setGCMMessage fill vibrates.
	 */
	int notificationOptions = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
	/**
	 * Both arrays are set to null by setGCMMessage when their option bit is off; lights holds
	 * color, on ms and off ms in that order.
	 */
	long[] vibrates;
	int[] lights;
	boolean isOnGoing = false;
	boolean autoCancel = true;
	boolean onlyAlertOnce = true;

	/**
	 * Set to true by title_color, content_color or noti_bg_color, by a non-empty
	 * noti_bg_image_url, by a "vibrates" array or by a "lights" key; nothing here sets it back to
	 * false.
	 */
	boolean expandNotiBar = false;
	boolean setDialogBGColor = false;
	
	private Context context = null;

	public PPGCMContainer(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns false on a JSON, number or index error, and fields assigned before the failing key
	 * keep their new values; flags such as isOnGoing are only ever moved one way, so reusing an
	 * instance keeps earlier results.
	 */
	public boolean setGCMMessage(JSONObject jsonObj) {
		boolean isHasMsg = true;
		try {
			// Without a plain "title", both title and content are read from locale-suffixed keys,
			// with the English suffix for any locale other than the three listed; a missing key
			// throws and fails the message.
			if(!jsonObj.has(PP_GCM_TITLE_WORD)) {
				// Multi Lang Support
				if(Util.getLocaleCode() == LocalCd.KOR) {
					title = jsonObj.getString(PP_GCM_TITLE_WORD + "." + LocalCd.KOR);
					content = jsonObj.getString(PP_GCM_CONTENT_WORD + "." + LocalCd.KOR);
				} else if(Util.getLocaleCode() == LocalCd.JPN) {
					title = jsonObj.getString(PP_GCM_TITLE_WORD + "." + LocalCd.JPN);
					content = jsonObj.getString(PP_GCM_CONTENT_WORD + "." + LocalCd.JPN);
				} else if(Util.getLocaleCode() == LocalCd.ZHO) {
					title = jsonObj.getString(PP_GCM_TITLE_WORD + "." + LocalCd.ZHO);
					content = jsonObj.getString(PP_GCM_CONTENT_WORD + "." + LocalCd.ZHO);
				} else {
					title = jsonObj.getString(PP_GCM_TITLE_WORD + "." + LocalCd.ENG);
					content = jsonObj.getString(PP_GCM_CONTENT_WORD + "." + LocalCd.ENG);
				}				
			} else {
				title = jsonObj.getString(PP_GCM_TITLE_WORD);
				content = jsonObj.getString(PP_GCM_CONTENT_WORD);
			}			
			// "type" is required, while a missing "url" leaves url null.
			type = jsonObj.getString("type");
			if(jsonObj.has("url"))
				url = jsonObj.getString("url");
			// color setting
			// PP_GCM_COLOR_TITLE_DEFAULT, PP_GCM_COLOR_CONTENT_DEFAULT, PP_GCM_COLOR_NOTI_BG_DEFAULT 3가지 색상은 default setting 값임
			if(jsonObj.has("title_color")) {
				titleColorStr = jsonObj.getString("title_color");
				expandNotiBar = true;
			}
			else
				titleColorStr = PP_GCM_COLOR_TITLE_DEFAULT;
			if(jsonObj.has("content_color")) {
				contentColorStr = jsonObj.getString("content_color");
				expandNotiBar = true;
			}
			else
				contentColorStr = PP_GCM_COLOR_CONTENT_DEFAULT;
			if(jsonObj.has("noti_bg_color")) {
				bgNotiColorStr = jsonObj.getString("noti_bg_color");
				expandNotiBar = true;
			}
			else
				bgNotiColorStr = PP_GCM_COLOR_NOTI_BG_DEFAULT;
			if(jsonObj.has("noti_bg_image_url")) {
				bigImageUrl = jsonObj.getString("noti_bg_image_url");
				// An empty image URL is stored but does not expand the bar.
				if(!bigImageUrl.isEmpty())
					expandNotiBar = true;
			}
			if(jsonObj.has("bg_top_image_url"))
				bgTopImageUrl = jsonObj.getString("bg_top_image_url");
			if(jsonObj.has("bg_bottom_image_url"))
				bgBottomImageUrl = jsonObj.getString("bg_bottom_image_url");
			if(jsonObj.has("bg_top_image_path"))
				bgTopImagePath = jsonObj.getString("bg_top_image_path");
			if(jsonObj.has("bg_bottom_image_path"))
				bgBottomImagePath = jsonObj.getString("bg_bottom_image_path");
			if(jsonObj.has("extra_info"))
				extraInfo = jsonObj.getString("extra_info");
			if(jsonObj.has("bg_color")) {
				bgColor = jsonObj.getString("bg_color");
				// The key's presence alone turns this on, so an empty "bg_color" still counts and
				// getBGColor then yields 0 through argb("").
				setDialogBGColor = true;
			}
			else
				bgColor = "";
			if(jsonObj.has("gcm_notification_large_icon")) {
				gcmNotificationLargeIcon = jsonObj.getString("gcm_notification_large_icon");
			}
			if(jsonObj.has("priority")) {
				// Unknown words map to PRIORITY_DEFAULT, and without the key notiBarPriority keeps
				// 0.
				String priorityStr = jsonObj.getString("priority");
				if(priorityStr.equals("max"))
					notiBarPriority = Notification.PRIORITY_MAX;
				else if(priorityStr.equals("high"))
					notiBarPriority = Notification.PRIORITY_HIGH;
				else if(priorityStr.equals("low"))
					notiBarPriority = Notification.PRIORITY_LOW;
				else if(priorityStr.equals("min"))
					notiBarPriority = Notification.PRIORITY_MIN;
				else
					notiBarPriority = Notification.PRIORITY_DEFAULT;
			}
			if(jsonObj.has("defaults")) {
				// Tokens are split on "|" and trimmed, so "sound | light" gives DEFAULT_SOUND |
				// DEFAULT_LIGHTS; "all" gives DEFAULT_ALL and ends the loop; unknown tokens add
				// nothing, so a value with none known yields 0 and drops the default sound and
				// vibrate.
				String[] defaults = jsonObj.getString("defaults").split("\\|");
				PPLog.d("pplus_gcm", "defaults : " + jsonObj.getString("defaults") + ", "  + defaults.length);
				int options = 0;
				for(String opt : defaults) {
					PPLog.d("pplus_gcm", " opt : " + opt);
					if(opt.trim().equals("all")) {
						options = Notification.DEFAULT_ALL;
						break;
					}
					else if(opt.trim().equals("vibrate"))
						options |= Notification.DEFAULT_VIBRATE;
					else if(opt.trim().equals("sound"))
						options |= Notification.DEFAULT_SOUND;
					else if(opt.trim().equals("light"))
						options |= Notification.DEFAULT_LIGHTS;
				}
				notificationOptions = options;
				PPLog.d("pplus_gcm", "notification options receive : " + notificationOptions);
			}
			if((notificationOptions & Notification.DEFAULT_VIBRATE) != 0) {
				// The pattern comes from the "vibrates" array, else from the "push_vibrate"
				// manifest meta-data parsed by Gson as a long array, else {500, 500}.
				if(jsonObj.has("vibrates")) {
					JSONArray opts = jsonObj.getJSONArray("vibrates");
					vibrates = new long[opts.length()];
					for(int i=0;i<opts.length();i++) {
						// A non-numeric element throws a JSONException and fails the whole
						// message.
						vibrates[i] = opts.getLong(i);
						PPLog.d("pplus_gcm", "vibrate " + i + " : " + vibrates[i]);
					}
					expandNotiBar = true;
				}
				else {
					// Any exception here, such as an app with no meta-data bundle or unparsable
					// text, falls back to {500, 500}.
					try {
			            ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
			            Bundle bundle = ai.metaData;
			            String pushVibrate = bundle.getString("push_vibrate");
			            Log.d("pplus", "push_vibrate:" + pushVibrate);
			            if(pushVibrate != null && pushVibrate.length() > 0)
			            	vibrates = Util.getGson().fromJson(pushVibrate, long[].class);
			            else
			            	vibrates = new long[]{500, 500};
			        } catch (Exception e) {
			            vibrates = new long[]{500, 500};
			        }
				}
			}
			else
				vibrates = null;
			if((notificationOptions & Notification.DEFAULT_LIGHTS) != 0) {
				// Without a "lights" key these same values {-1, 0, 0} are stored and the bar is
				// not expanded.
				int lightColor = -1;
				int lightOnMs = 0;
				int lightOffMs = 0;
				if(jsonObj.has("lights")) {
					// Expected form is "AARRGGBB,onMs,offMs", for example "FFFF0000,1000,500". Any
					// other token count keeps color -1 (all bits set) with 0 ms on and off. Three
					// tokens that are not numbers fail the message, as a JSON error does.
					String[] opts = jsonObj.getString("lights").split("\\,");
					if(opts.length == 3) {
						// A color shorter than eight characters throws a
						// StringIndexOutOfBoundsException, which the catch below treats as a
						// failed message.
						lightColor = argb(opts[0]);
						lightOnMs = Integer.parseInt(opts[1]);
						lightOffMs = Integer.parseInt(opts[2]);
						PPLog.d("pplus_gcm", "light color:" + lightColor + ", on:" + lightOnMs + ", off:" + lightOffMs);
					}
					expandNotiBar = true;
				}
				lights = new int[]{lightColor, lightOnMs, lightOffMs};				
			}
			else
				lights = null;				
			// Only the exact text "true" here, or "false" for the next two keys, changes the
			// field; any other value leaves it as it was.
			if(jsonObj.has("ongoing")) {
				if(jsonObj.getString("ongoing").equals("true"))
					isOnGoing = true;
			}
			if(jsonObj.has("auto_cancel")) {
				if(jsonObj.getString("auto_cancel").equals("false"))
					autoCancel = false;
			}
			if(jsonObj.has("only_alert_once")) {
				if(jsonObj.getString("only_alert_once").equals("false"))
					onlyAlertOnce = false;
			}			
		} catch (JSONException | NumberFormatException | IndexOutOfBoundsException e) {
			PPLog.d("pplus_gcm", this.toString());
			PPLog.e("pplus_gcm", "Invalid GCM Message : Json error " + e.getMessage());
			isHasMsg = false;
		}
		return isHasMsg;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Only text holding both "<" and "</" goes through Html.fromHtml, so "<b>Hi</b>" is styled
	 * while "a < b" comes back unchanged; title must already be set.
	 */
	public CharSequence getTitleForHtml() {
		if(title.indexOf("<") >= 0 && title.indexOf("</") >= 0)
			return Html.fromHtml(title);
		else
			return title;
	}
	
	public String getContent() {
		return content;
	}
	
	public CharSequence getContentForHtml() {
		if(content.indexOf("<") >= 0 && content.indexOf("</") >= 0)
			return Html.fromHtml(content);
		else
			return content;
	}

	public String getType() {
		return type;
	}
	
	public String getURL() {
		return url;
	}

	/**
	 * With the default "FFFFFFFF" this returns 0xFFFFFFFF, which is -1 as an int.
	 */
	public int getTitleColor() {
		return argb(titleColorStr);
	}
	
	public int getContentColor() {
		return argb(contentColorStr);
	}
	
	public int getNotiBGColor() {
		return argb(bgNotiColorStr);
	}
	
	public String getBigImageURL() {
		return bigImageUrl;
	}

	public String getBGTopImageURL() {
		return bgTopImageUrl;
	}

	public String getBGBottomImageURL() {
		return bgBottomImageUrl;
	}
	
	public String getBGTopImagePath() {
		return bgTopImagePath;
	}

	public String getBGBottomImagePath() {
		return bgBottomImagePath;
	}
	
	/**
	 * Returns 0 when no "bg_color" key was seen, whatever bgColor holds.
	 */
	public int getBGColor() {
		return setDialogBGColor ? argb(bgColor) : 0;
	}
	
	public String getExtraInfo() {
		return extraInfo;
	}
	
	public boolean isExpandNoti() {
		return expandNotiBar;
	}
	
	public boolean isDialogBGColor() {
		return setDialogBGColor;
	}
	
	public int getNotificationPriority() {
		return notiBarPriority;
	}
	
	public int getNotificationOptions() {
		return notificationOptions;
	}
	
	public long[] getVibrates() {
		return vibrates;
	}
	
	public int[] getLight() {
		return lights;
	}
	
	public boolean isOnGoing() {
		return isOnGoing;
	}

	public boolean autoCancel() {
		return autoCancel;
	}

	public boolean onlyAlertOnce() {
		return onlyAlertOnce;
	}
	
	public String getNotificationLargeIcon() {
		return gcmNotificationLargeIcon;
	}
	
	/**
	 * True only after title, content and type have all been filled, which happens when
	 * setGCMMessage gets past the "type" key.
	 */
	public boolean available() {
		if(type == null || title == null || content == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Reads the first eight characters as hex pairs in order A, R, G, B and shifts each into its
	 * byte, so "FFAAAAAA" becomes 0xFFAAAAAA, or -5592406; characters past the eighth are ignored,
	 * and an empty string gives 0.
	 */
	private int argb(String colorStr) {
		if (!colorStr.isEmpty()) {
			return ((Integer.parseInt(colorStr.substring(0, 2), 16) & 0xFF) << 24)
					| ((Integer.parseInt(colorStr.substring(2, 4), 16) & 0xFF) << 16)
					| ((Integer.parseInt(colorStr.substring(4, 6), 16) & 0xFF) << 8)
					| (Integer.parseInt(colorStr.substring(6, 8), 16) & 0xFF);
		} else
			return 0;
	}

	/**
	 * Printed before the error log when setGCMMessage fails; vibrates, lights and the two flags
	 * are not included.
	 */
	@Override
	public String toString() {
		return "GCM Message title:" + title + ", content:" + content + ", type:" + type + ", url:" + url 
				+ ", titleColor:" + titleColorStr + ", contentColor:" + contentColorStr + ", bgNotiColor:" + bgNotiColorStr 
				+ ", bigImageUrl:" + bigImageUrl + ", bgTopImageUrl:" + bgTopImageUrl + ", bgBottomImageUrl:" + bgBottomImageUrl
				+ ", bgTopImagePath:" + bgTopImagePath + ", bgBottomImagePath:" + bgBottomImagePath 
				+ ", bgColor:" + bgColor + ", extraInfo:" + extraInfo + ", notiBarPriority:" + notiBarPriority
				+ ", notiBarOptions:" + notificationOptions + ", onGoing:" + isOnGoing + ", autoCancel:" + autoCancel + ", onlyAlertOnce:" + onlyAlertOnce
				+ ", gcmNotificationLargeIcon:" + gcmNotificationLargeIcon;		
	}
}
