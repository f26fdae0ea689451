/*
 * Parses push message JSON into PPGCMContainer and checks the values derived from it: stripped
 * HTML text, colours, priority, the Notification defaults bitmask, vibration, lights, and whether
 * the message is usable. setGCMMessage returns false on messages it refuses, and available()
 * reports whether required fields were found. The locale test runs under the Korean resource
 * qualifier to pick the .KOR fields.
 */
package com.brareno.google.android.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PPGCMContainerTest {

    /**
     * Builds a container on the application context; the result of setGCMMessage is ignored here.
     */
    private static PPGCMContainer parse(String json) throws Exception {
        PPGCMContainer gcm = new PPGCMContainer(RuntimeEnvironment.getApplication());
        gcm.setGCMMessage(new JSONObject(json));
        return gcm;
    }

    @Test
    public void plainMessageTakesTheDefaults() throws Exception {
        PPGCMContainer gcm = parse("{\"title\":\"선물 도착\",\"content\":\"<b>하트</b> 5개</b>\",\"type\":\"gift\"}");
        assertTrue(gcm.available());
        // Tags are removed, including the stray closing tag, leaving the plain text.
        assertEquals("하트 5개", gcm.getContentForHtml().toString());
        assertFalse(gcm.isExpandNoti());
        // With no title_color, the title colour defaults to opaque white.
        assertEquals(0xFFFFFFFF, gcm.getTitleColor());
        // 3 is DEFAULT_SOUND (1) plus DEFAULT_VIBRATE (2).
        assertEquals(3, gcm.getNotificationOptions());
        // Sound and vibrate: the vibration of the manifest's push_vibrate meta-data; no light.
        assertArrayEquals(new long[]{0, 400, 200, 400}, gcm.getVibrates());
        assertNull(gcm.getLight());
    }

    @Test
    public void styledMessageSetsItsColoursAndAlerts() throws Exception {
        PPGCMContainer gcm = parse("{\"title\":\"t\",\"content\":\"c\",\"type\":\"ad\",\"url\":\"http://example.com/e\","
                + "\"title_color\":\"FFFF0000\",\"priority\":\"high\",\"defaults\":\"sound | light\","
                + "\"lights\":\"FF00FF00,1000,500\",\"ongoing\":\"true\",\"auto_cancel\":\"false\"}");
        assertTrue(gcm.isExpandNoti());
        assertEquals(0xFFFF0000, gcm.getTitleColor());
        assertEquals(0xFFAAAAAA, gcm.getContentColor());
        // "high" maps to 1, the value of Notification.PRIORITY_HIGH.
        assertEquals(1, gcm.getNotificationPriority());
        // "sound | light" gives DEFAULT_SOUND (1) plus DEFAULT_LIGHTS (4), which is 5; vibrate is
        // not in the mask, so there is no vibration pattern.
        assertEquals(5, gcm.getNotificationOptions());
        assertNull(gcm.getVibrates());
        // The lights string is split on commas: an ARGB colour, then the on time and off time in
        // milliseconds.
        assertArrayEquals(new int[]{0xFF00FF00, 1000, 500}, gcm.getLight());
        assertTrue(gcm.isOnGoing());
        assertFalse(gcm.autoCancel());

        // "all" gives -1, which is Notification.DEFAULT_ALL.
        assertEquals(-1, parse("{\"title\":\"t\",\"content\":\"c\",\"type\":\"ad\",\"defaults\":\"all\",\"vibrates\":[100,50]}")
                .getNotificationOptions());

        // Lights with times that are not numbers, or a short colour: the message is refused.
        PPGCMContainer badTimes = new PPGCMContainer(RuntimeEnvironment.getApplication());
        // A time that is not a number makes setGCMMessage return false.
        assertFalse(badTimes.setGCMMessage(new JSONObject("{\"title\":\"t\",\"content\":\"c\",\"type\":\"ad\","
                + "\"defaults\":\"light\",\"lights\":\"FF00FF00,long,500\"}")));
        PPGCMContainer shortColour = new PPGCMContainer(RuntimeEnvironment.getApplication());
        // A three-digit colour is refused in the same way.
        assertFalse(shortColour.setGCMMessage(new JSONObject("{\"title\":\"t\",\"content\":\"c\",\"type\":\"ad\","
                + "\"defaults\":\"light\",\"lights\":\"F00,1000,500\"}")));
    }

    @Test
    @Config(qualifiers = "ko")
    public void titleByLocaleAndRequiredFields() throws Exception {
        PPGCMContainer gcm = parse("{\"title.KOR\":\"한국어\",\"content.KOR\":\"내용\",\"title.ENG\":\"English\","
                + "\"content.ENG\":\"text\",\"type\":\"game\"}");
        // Under the ko locale the .KOR keys are read.
        assertEquals("한국어", gcm.getTitle());
        assertTrue(gcm.available());

        // No title of the locale, or no type: the message is not available.
        assertFalse(parse("{\"title.ENG\":\"English\",\"content.ENG\":\"text\",\"type\":\"game\"}").available());
        PPGCMContainer noType = new PPGCMContainer(RuntimeEnvironment.getApplication());
        // Without a type the message is refused, and the container stays unavailable.
        assertFalse(noType.setGCMMessage(new JSONObject("{\"title\":\"t\",\"content\":\"c\"}")));
        assertFalse(noType.available());
    }
}
