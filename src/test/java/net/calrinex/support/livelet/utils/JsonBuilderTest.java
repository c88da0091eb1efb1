/*
 * Checks the JSON that JsonBuilder produces for session info, user requests and ids. Also checks
 * FormatUtils duration strings and how ContactInfo.fromJson reads fields. ShadowBuild sets the
 * manufacturer and model, so the device name in the session info is known in advance.
 */
package net.calrinex.support.livelet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import net.calrinex.support.livelet.data.ContactInfo;

@RunWith(RobolectricTestRunner.class)
public class JsonBuilderTest {
    @Test
    public void sessionInfoCarriesDeviceRootAndRememberMe() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");
        JSONObject info = JsonBuilder.buildSessionInfo("", "123456", "1.0", true, "en");
        assertEquals("123456", info.getString("session"));
        // Manufacturer and model are joined with a space, and every space appears as '+'.
        assertEquals("Acme+Phone+7", info.getString("pcname"));
        // Flags go out as 0 or 1 rather than booleans. Rooted is 0 under Robolectric, and
        // rememberMe follows the boolean argument.
        assertEquals(0, info.getInt("rooted"));
        assertEquals(1, info.getInt("rememberMe"));
        assertEquals(0, JsonBuilder.buildSessionInfo("", "123456", "1.0", false, "en").getInt("rememberMe"));
    }

    @Test
    public void userRequestIsLatin1AndIdNeedsAValue() throws Exception {
        JSONObject request = JsonBuilder.buildUserRequest("Andrè", "più");
        // The name comes back as its UTF-8 bytes read as Latin-1: è is the bytes C3 A8, which read
        // as Ã and ¨.
        assertEquals("AndrÃ¨", request.getString("userContactName"));
        // The request text round-trips through latin1ToUtf8, so it went through the same
        // conversion.
        assertEquals("più", FormatUtils.latin1ToUtf8(request.getString("userRequest")));
        assertNull(JsonBuilder.buildId(null));
        // Both null and empty ids give null instead of an object.
        assertNull(JsonBuilder.buildId(""));
        assertEquals("7", JsonBuilder.buildId("7").getString("id"));
    }

    @Test
    public void durations() {
        // 3725 seconds is 1 h 2 min 5 s. The short form keeps hours and minutes, and a negative
        // value gets a leading minus.
        assertEquals("01:02", FormatUtils.formatDuration(3725));
        assertEquals("-01:02", FormatUtils.formatDuration(-3725));
        assertEquals("01:02:05", FormatUtils.formatDurationWithSeconds(3725));
        // The long form pads every part to two digits, even for a value under a minute.
        assertEquals("-00:00:30", FormatUtils.formatDurationWithSeconds(-30));
    }

    @Test
    public void contactInfoKeepsFieldsBeforeAMissingOne() throws Exception {
        ContactInfo full = ContactInfo.fromJson(new JSONObject(
                "{\"ContactName\":\"Marco\",\"Skill\":\"x\",\"SkypeId\":\"m\",\"PhotoUrl\":\"http://h/p.png\"}"));
        assertEquals("http://h/p.png", full.getPhotoUrl());
        // Skill and SkypeId are missing here, so PhotoUrl comes back empty although it is present,
        // while ContactName, which comes first, is kept.
        ContactInfo partial = ContactInfo.fromJson(new JSONObject("{\"ContactName\":\"Marco\",\"PhotoUrl\":\"http://h/p.png\"}"));
        assertEquals("Marco", partial.getContactName());
        assertEquals("", partial.getPhotoUrl());
    }
}
