/*
 * Runs every public GiveAwayServer call once, in an order where each step prepares the next: sign
 * in, join a competition, comment on it, end it so it has a winner, then withdraw from the
 * winnings. The second test marks the user as blocked on the server and checks how that reaches
 * callers. Data calls return the block as status and message in their JSON, and signup throws it.
 * signIn and server come from AppTestBase.
 */
package com.dramebex.giveaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dramebex.giveaway.model.SignupModel;
import com.dramebex.giveaway.model.UserModel;

import org.json.JSONObject;
import org.junit.Test;

/** J24: every public call of GiveAwayServer against the API server stand-in. */
public class ServerCallsTest extends AppTestBase {

    @Test
    public void everyCallWorksAgainstTheServer() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        String id = String.valueOf(me.id);
        assertEquals("https://giveaway.example/terms", GiveAwayServer.getBackConfig().getJSONObject("back_config").getString("terms_conditions_url"));
        // Paging: the server's competitions come back as 5 on page 1 and 2 on page 2.
        assertEquals(5, GiveAwayServer.getCompetitions(me.id, 1).getJSONArray("competitions").length());
        assertEquals(2, GiveAwayServer.getCompetitions(me.id, 2).getJSONArray("competitions").length());

        assertEquals(200, GiveAwayServer.joinCompetition(id, "3").getInt("status"));
        // Joining competition 6 gives status 400 in the body, not an exception.
        assertEquals(400, GiveAwayServer.joinCompetition(id, "6").getInt("status"));
        assertEquals(3, GiveAwayServer.getMyCompetitions(me.id, 1).getJSONArray("competitions").getJSONObject(0).getInt("id"));
        assertEquals(3, GiveAwayServer.getJoinedCompetitions(me.id).getJSONArray("competitions").getJSONObject(0).getInt("id"));

        assertEquals(4, GiveAwayServer.addComment(id, "3", "first!").getJSONObject("user").getInt("comments_left"));
        assertEquals("first!", GiveAwayServer.getComments(me.id, 3).getJSONArray("comments").getJSONObject(0).getString("comment_text"));
        // Comment credits go from 4 after one comment to 7 after earnCmt (+3) and to 27 after
        // earnInAppCmt (+20).
        assertEquals(7, GiveAwayServer.earnCmt(id).getJSONObject("user").getInt("comments_left"));
        assertEquals(27, GiveAwayServer.earnInAppCmt(id).getJSONObject("user").getInt("comments_left"));

        // Moving the end time into the past makes competition 3 finished, so getWinners can rank
        // its only participant, who wins 200.
        server.competition(3).endMillis = System.currentTimeMillis() - 1;
        JSONObject winner = GiveAwayServer.getWinners(me.id, 3).getJSONArray("winners").getJSONObject(0);
        assertEquals(me.id, winner.getInt("user_id"));
        assertEquals("200", winner.getString("amount"));
        assertEquals("Ten Minute Sprint", GiveAwayServer.getEarnings(me.id, 1).getJSONArray("earnings").getJSONObject(0).getString("competition_name"));

        // Withdrawing 60 of the 200 won leaves 140.0 in the wallet, and the payout is then listed
        // as pending.
        assertEquals(140.0, GiveAwayServer.addWithdraw(id, "PayTM", "9876543210", "60").getJSONObject("user").getDouble("wallet_amount"), 0);
        assertEquals("pending", GiveAwayServer.getPayouts(me.id, 1).getJSONArray("payouts").getJSONObject(0).getString("status"));

        GiveAwayServer.saveToken(id, "token-1");
        assertEquals("token-1", server.userByEmail("asha@giveaway.example").token);
        assertEquals("Flash contest", GiveAwayServer.getAlarms(me.id).getJSONArray("alarms").getJSONObject(0).getString("alarm_title"));
        // The image is expected as an absolute URL under the server's base URL.
        assertEquals(server.baseUrl + "/images/sticky.png",
                GiveAwayServer.getStickNotifications(me.id).getJSONArray("notifications").getJSONObject(0).getString("image_url"));
    }

    @Test
    public void signupThrowsTheServersMessageAndBlockedUsersGet401() throws Exception {
        UserModel me = signIn("Asha Rao", "asha@giveaway.example");
        server.blockedEmails.add("asha@giveaway.example");
        // For a blocked user the call returns the block status and message in its JSON instead of
        // throwing.
        JSONObject blocked = GiveAwayServer.getCompetitions(me.id, 1);
        assertEquals(AppCache.ACCOUNT_BLOCKED_STATUS, blocked.getInt("status"));
        assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, blocked.getString("msg"));

        SignupModel signup = new SignupModel();
        signup.name = "Asha Rao";
        signup.email = "asha@giveaway.example";
        signup.phone = "";
        signup.profilePicUrl = "";
        signup.signupType = "google";
        // Signup reports the block differently: it throws, with the server's message as the
        // exception message.
        try {
            GiveAwayServer.signup(signup);
            fail("a blocked signup went through");
        } catch (Exception e) {
            assertEquals(AppCache.ACCOUNT_BLOCKED_MSG, e.getMessage());
        }
    }
}
