/*
 * Tests AppCache's pure helpers and LocalStorage's persistence, without the network. The AppCache
 * checks call static methods and assign the static textConfig directly, so they share that state
 * with other tests in the same process. The storage check writes through one LocalStorage and
 * reads through a second built on the same application.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dramebex.giveaway.model.UserModel;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules in AppCache and LocalStorage that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void countdownNamesOnlyTheUnitsThatAreNotZero() {
        // 86400 + 3600 + 60 + 1 is 90061 seconds, which splits into exactly one of each unit; each
        // part is the count followed directly by the unit name.
        assertEquals("1days 1hrs 1mins 1secs left", AppCache.getCountdownTime(86400 + 3600 + 60 + 1));
        assertEquals("2hrs left", AppCache.getCountdownTime(7200));
        assertEquals("1mins 5secs left", AppCache.getCountdownTime(65));
        // With every unit at zero no part is named, so only the suffix remains.
        assertEquals("left", AppCache.getCountdownTime(0));
    }

    @Test
    public void ordinalsUseThTheTeensAndEveryOtherHundred() {
        assertEquals("1st", AppCache.ordinal(1));
        assertEquals("2nd", AppCache.ordinal(2));
        assertEquals("3rd", AppCache.ordinal(3));
        assertEquals("4th", AppCache.ordinal(4));
        assertEquals("11th", AppCache.ordinal(11));
        assertEquals("12th", AppCache.ordinal(12));
        assertEquals("13th", AppCache.ordinal(13));
        assertEquals("21st", AppCache.ordinal(21));
        // 111 ends in 11 and takes th like the teens, while 122 ends in 22 and takes nd, so the
        // expected values follow the last two digits.
        assertEquals("111th", AppCache.ordinal(111));
        assertEquals("122nd", AppCache.ordinal(122));
    }

    @Test
    public void textConfigIsFoundByCodeIgnoringCase() throws Exception {
        AppCache.textConfig = null;
        // A null config gives null rather than throwing.
        assertNull(AppCache.getTextConfig("tour_wallet"));
        // The first entry has no text_code; the lookup must pass over it without failing and still
        // reach the second.
        AppCache.textConfig = new JSONArray("[{\"text_title\":\"no code\"},"
                + "{\"text_code\":\"Tour_Wallet\",\"text_title\":\"Wallet\",\"text_text\":\"Your winnings\"}]");
        assertEquals("Wallet", AppCache.getTextConfig("TOUR_wallet").title);
        assertEquals("Your winnings", AppCache.getTextConfig("tour_wallet").text);
        assertNull(AppCache.getTextConfig("tour_menu_icon"));
    }

    @Test
    public void localStorageKeepsTheUserAndFlagsUntilCleared() {
        LocalStorage storage = new LocalStorage(RuntimeEnvironment.getApplication());
        assertNull(storage.getCurrentUser());
        assertEquals(0, storage.getLoginBlocked());
        UserModel user = new UserModel();
        user.id = 7;
        user.email = "asha@giveaway.example";
        user.wallet_amount = 12.5;
        storage.setCurrentUser(user);
        storage.setLoginBlocked(1);
        storage.setTourShown("home", 1);

        // A fresh instance must see what the first one wrote, so the values outlive the object.
        LocalStorage again = new LocalStorage(RuntimeEnvironment.getApplication());
        assertEquals("asha@giveaway.example", again.getCurrentUser().email);
        assertEquals(12.5, again.getCurrentUser().wallet_amount, 0);
        assertEquals(1, again.getLoginBlocked());
        assertEquals(1, again.getTourShown("home"));
        // A tour key that was never set reads as 0.
        assertEquals(0, again.getTourShown("competition"));

        // Setting null removes the user; clear() then resets the blocked flag and the tour marks
        // to 0.
        again.setCurrentUser(null);
        assertNull(again.getCurrentUser());
        again.clear();
        assertEquals(0, again.getLoginBlocked());
        assertEquals(0, again.getTourShown("home"));
    }
}
