/*
 * Turns each server API call into a static method that builds an endpoint URL from SERVER_URL,
 * sends it through HttpUtil and parses the reply body into a JSONObject. Read calls use GET with
 * the encoded user id in the query string; write calls POST form fields gathered in a Hashtable.
 * SERVER_URL is read once when the class loads, and endpoint names are appended straight to it, so
 * it must end with a slash. Every call logs its URL and the full reply, and network or parse
 * errors go to the caller.
 */
package com.dramebex.giveaway;

import android.util.Log;

import com.dramebex.giveaway.http.HttpUtil;
import com.dramebex.giveaway.model.SignupModel;

import java.util.Hashtable;

import org.json.JSONObject;

public class GiveAwayServer {
    // The system property "giveaway.server_url" points the app at another API server, e.g. the
    // stand-in in stubs/ on 127.0.0.1.
    private static final String SERVER_URL = System.getProperty("giveaway.server_url", "https://app-host.example/api/");
    private static final String TAG = GiveAwayServer.class.getName();

    /**
     * Requests get_home_feed.php with the encoded user id and the page; for page 2 the query ends
     * in "&page=2". The page is an int, so it is appended without encoding.
     */
    public static JSONObject getCompetitions(int userId, int nextPage) throws Exception {
        Log.d(TAG, "getCompetitions");
        String url = SERVER_URL + "get_home_feed.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId)) + "&page=" + String.valueOf(nextPage);
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Same request shape as getCompetitions, sent to get_my_competitions.php.
     */
    public static JSONObject getMyCompetitions(int userId, int nextPage) throws Exception {
        Log.d(TAG, "getMyCompetitions");
        String url = SERVER_URL + "get_my_competitions.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId)) + "&page=" + String.valueOf(nextPage);
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Sends only the user id and no page parameter, unlike the paged feed calls.
     */
    public static JSONObject getJoinedCompetitions(int userId) throws Exception {
        Log.d(TAG, "getMyCompetitions");
        String url = SERVER_URL + "get_joined_competitions.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId));
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Both ids pass through HttpUtil.encodeString before they go into the query.
     */
    public static JSONObject getComments(int userId, int competitionId) throws Exception {
        Log.d(TAG, "getComments");
        String url = SERVER_URL + "get_comments.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId))
                + "&competition_id=" + HttpUtil.encodeString(String.valueOf(competitionId));
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Paged like the feed calls: the user id is encoded and the page number is appended as is.
     */
    public static JSONObject getPayouts(int userId, int page) throws Exception {
        Log.d(TAG, "getPayouts");
        String url = SERVER_URL + "get_payouts.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId))
                + "&page=" + String.valueOf(page);
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * POSTs only user_id. Hashtable rejects null values with a NullPointerException, so a null id
     * fails before any request is sent.
     */
    public static JSONObject earnCmt(String user_id) throws Exception {
        Log.d(TAG, "earnCmt");
        String url = SERVER_URL + "earn_cmt.php";
        Log.d(TAG, url);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("user_id", user_id);
        String body = new HttpUtil().postDataAndGetResponse(url, params);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Same form as earnCmt, posted to earn_inapp_cmt.php.
     */
    public static JSONObject earnInAppCmt(String user_id) throws Exception {
        Log.d(TAG, "earnCmt");
        String url = SERVER_URL + "earn_inapp_cmt.php";
        Log.d(TAG, url);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("user_id", user_id);
        String body = new HttpUtil().postDataAndGetResponse(url, params);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * The comment text travels as a form field rather than in the URL, so it is not encoded here.
     */
    public static JSONObject addComment(String user_id, String competition_id, String comment_text) throws Exception {
        Log.d(TAG, "addComment");
        String url = SERVER_URL + "add_comment.php";
        Log.d(TAG, url);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("user_id", user_id);
        params.put("competition_id", competition_id);
        params.put("comment_text", comment_text);
        String body = new HttpUtil().postDataAndGetResponse(url, params);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Maps the arguments to the server's field names: gatewayId to pay_type, withdrawNumber to
     * mobile and amount to payout_amount. The amount is sent in whatever format the caller gives.
     */
    public static JSONObject addWithdraw(String user_id, String gatewayId, String withdrawNumber, String amount) throws Exception {
        Log.d(TAG, "addWithdraw");
        String url = SERVER_URL + "add_withdraw.php";
        Log.d(TAG, url);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("user_id", user_id);
        params.put("pay_type", gatewayId);
        params.put("mobile", withdrawNumber);
        params.put("payout_amount", amount);
        String body = new HttpUtil().postDataAndGetResponse(url, params);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * POSTs the user and competition ids as strings; both must be non-null for the Hashtable.
     */
    public static JSONObject joinCompetition(String user_id, String competition_id) throws Exception {
        Log.d(TAG, "joinCompetition");
        String url = SERVER_URL + "join_competition.php";
        Log.d(TAG, url);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("user_id", user_id);
        params.put("competition_id", competition_id);
        String body = new HttpUtil().postDataAndGetResponse(url, params);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * GET with both ids encoded, like getComments, sent to get_winners.php.
     */
    public static JSONObject getWinners(int userId, int competitionId) throws Exception {
        Log.d(TAG, "getWinners");
        String url = SERVER_URL + "get_winners.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId))
                + "&competition_id=" + HttpUtil.encodeString(String.valueOf(competitionId));
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Paged GET to get_earnings.php with the same parameters as getPayouts.
     */
    public static JSONObject getEarnings(int userId, int page) throws Exception {
        Log.d(TAG, "getEarnings");
        String url = SERVER_URL + "get_earnings.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId))
                + "&page=" + String.valueOf(page);
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * Posts the five SignupModel fields to login.php. Each field must be non-null, because
     * Hashtable rejects null values.
     */
    public static JSONObject signup(SignupModel obj) throws Exception {
        Log.d(TAG, "signup");
        String url = SERVER_URL + "login.php";
        Log.d(TAG, url);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("name", obj.name);
        params.put("email", obj.email);
        params.put("phone", obj.phone);
        params.put("profile_pic_url", obj.profilePicUrl);
        params.put("signup_type", obj.signupType);
        String body = new HttpUtil().postDataAndGetResponse(url, params);
        Log.d(TAG, "body: " + body);
        JSONObject jobj = new JSONObject(body);
        // This is the only call that checks the reply: any status other than 200 becomes an
        // exception carrying the server's msg, so callers get only successful replies. A reply
        // without status or msg throws JSONException instead.
        if (jobj.getInt("status") != 200) {
            throw new Exception(jobj.getString("msg"));
        }
        return jobj;
    }

    /**
     * POSTs the user id with the token string.
     */
    public static JSONObject saveToken(String user_id, String token) throws Exception {
        Log.d(TAG, "saveToken");
        String url = SERVER_URL + "save_token.php";
        Log.d(TAG, url);
        Hashtable<String, String> params = new Hashtable<>();
        params.put("user_id", user_id);
        params.put("token", token);
        String body = new HttpUtil().postDataAndGetResponse(url, params);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * GET with only the encoded user id, the same shape as getStickNotifications.
     */
    public static JSONObject getAlarms(int userId) throws Exception {
        Log.d(TAG, "getAlarms");
        String url = SERVER_URL + "get_alarms.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId));
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    public static JSONObject getStickNotifications(int userId) throws Exception {
        Log.d(TAG, "getStickNotifications");
        String url = SERVER_URL + "get_stick_notifications.php?user_id=" + HttpUtil.encodeString(String.valueOf(userId));
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }

    /**
     * The only call with no parameters, so its reply does not depend on any user.
     */
    public static JSONObject getBackConfig() throws Exception {
        Log.d(TAG, "getBackConfig");
        String url = SERVER_URL + "get_back_config.php";
        Log.d(TAG, url);
        String body = HttpUtil.getHttpResponseBody(url);
        Log.d(TAG, "body: " + body);
        return new JSONObject(body);
    }
}
