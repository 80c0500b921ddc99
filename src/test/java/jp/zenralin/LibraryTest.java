/*
 * Robolectric tests of helpers called without an activity. They cover the null-like string check,
 * age calculation and user agent suffix in Utils, key prefixing and null storage in User, and the
 * os parameter added to Firebase events.
 */
package jp.zenralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

import jp.zenralin.model.User;
import jp.zenralin.utils.Firebase;
import jp.zenralin.utils.Utils;

/** The library calls of the model and utils classes. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void utilsTreatNullLikeStringsAsNullAndCountCompletedYears() throws Exception {
        // Each of the five must count as null: no value, the empty string, and three spellings of
        // the word.
        for (Object value : new Object[]{null, "", "<null>", "(null)", "null"}) {
            assertTrue(String.valueOf(value), Utils.isStringNull(value));
        }
        assertFalse(Utils.isStringNull("a"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Ages count completed years: for a birthday of 1990-06-15, the day before the 2024
        // birthday gives 33 and the birthday itself gives 34.
        assertEquals(33, Utils.calcAgeByBirthday("1990-06-15", day.parse("2024-06-14")));
        assertEquals(34, Utils.calcAgeByBirthday("1990-06-15", day.parse("2024-06-15")));
        try {
            // A date not in year-month-day form must throw IllegalArgumentException; this uses the
            // one-argument overload.
            Utils.calcAgeByBirthday("15/06/1990");
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(Utils.getUserAgentString(app).endsWith(" zenralin/2.1.0"));
    }

    @Test
    public void userKeysArePrefixedWithTheClassAndNullsAreStoredEmpty() {
        User user = new User(app);
        user.setStartUrl("https://example.com/top");
        user.set("nickname", "(null)");
        // Keys in the default preferences are the class name prepended without a separator, so
        // start_url is stored as Userstart_url.
        assertEquals("https://example.com/top",
                PreferenceManager.getDefaultSharedPreferences(app).getString("Userstart_url", null));
        assertEquals("https://example.com/top", user.getStartUrl());
        assertEquals("", user.getString("nickname"));
        // A stored value of 5 reads as not permitted, so the permission is not simply any nonzero
        // value.
        user.setPushNotification(5);
        assertFalse(user.permitPushNotification());
        user.setLaunchedOnce();
        assertTrue(new User(app).hasLaunchedOnce());
    }

    @Test
    public void firebaseEventsCarryTheOs() {
        Bundle params = new Bundle();
        new Firebase(app).logEvent("push_open", params);
        assertEquals("android", params.getString("os"));
    }
}
