/*
 * Stand-in for the app's PHP API server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that keeps its state in memory, seeded from stubs/server/data/stubserver/seed.json
 * (competitions end relative to the server's start or reset). Every answer is computed from that
 * state and the request. It also serves the placeholder images that its data names.
 */
package com.dramebex.giveaway.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves the app's API calls from one in-memory state. handle routes each request by path, merges
 * the query and body parameters (body values win on a shared key) and passes them to answer.
 * answer first settles competitions that have ended, then dispatches on the script name. answer
 * and reset are synchronized, so calls change users, competitions, winners and payouts one at a
 * time. A Refusal becomes a JSON body carrying its status while the HTTP status stays 200; an
 * unknown path or call gives a plain-text 404, and other failures give a 500. Winners come from
 * standings, which ranks distinct commenters from the last comment back, and each ended
 * competition pays its winners' wallets once.
 */
public class ApiServer {
    /** The app's GiveAwayServer reads its API address from this system property. */
    public static final String URL_PROPERTY = "giveaway.server_url";
    public static final int PAGE_SIZE = 5;
    static final String BLOCKED_MSG = "Your account is blocked, please contact support team";

    private static ApiServer running;

    private final HttpServer http;
    public final String baseUrl;

    public final List<User> users = new ArrayList<>();
    public final List<Competition> competitions = new ArrayList<>();
    public final List<Winner> winners = new ArrayList<>();
    public final List<Payout> payouts = new ArrayList<>();
    public final Set<String> blockedEmails = new HashSet<>();
    /** While set, the server closes each connection unanswered, as when it can't be reached. */
    public volatile boolean unreachable;
    public JSONObject backConfig;
    private JSONArray textConfig;
    public JSONArray alarms;
    private JSONArray stickyNotifications;
    private int newUserComments;
    private int nextId;

    private ApiServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        reset();
        http.start();
    }

    /** Starts the server once for this process, on a free port, and points the app at it. */
    public static synchronized ApiServer start() throws IOException {
        if (running == null) {
            running = new ApiServer();
            System.setProperty(URL_PROPERTY, running.baseUrl + "/api/");
        }
        return running;
    }

    /** Drops every change and loads the seed again; competitions end relative to now. */
    public synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8).replace("{base}", baseUrl));
            long now = System.currentTimeMillis();
            users.clear();
            competitions.clear();
            winners.clear();
            payouts.clear();
            blockedEmails.clear();
            unreachable = false;
            nextId = 1;
            newUserComments = seed.getInt("new_user_comments");
            backConfig = seed.getJSONObject("back_config");
            textConfig = seed.getJSONArray("text_config");
            stickyNotifications = seed.getJSONArray("sticky_notifications");
            JSONArray blocked = seed.getJSONArray("blocked_emails");
            for (int i = 0; i < blocked.length(); i++) {
                blockedEmails.add(blocked.getString(i));
            }
            JSONArray seedCompetitions = seed.getJSONArray("competitions");
            for (int i = 0; i < seedCompetitions.length(); i++) {
                JSONObject c = seedCompetitions.getJSONObject(i);
                Competition competition = new Competition();
                competition.id = c.getInt("id");
                competition.name = c.getString("name");
                competition.description = c.getString("description");
                competition.price = c.getString("price");
                competition.memberPrice = c.getJSONArray("member_price_json");
                competition.endMillis = now + c.getLong("ends_in_seconds") * 1000;
                competitions.add(competition);
            }
            alarms = seed.getJSONArray("alarms");
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject alarm = alarms.getJSONObject(i);
                alarm.put("at_millis", now + alarm.getLong("in_seconds") * 1000);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the seed", e);
        }
    }

    public synchronized User userByEmail(String email) {
        for (User user : users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public synchronized Competition competition(int id) {
        for (Competition competition : competitions) {
            if (competition.id == id) {
                return competition;
            }
        }
        return null;
    }

    //region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        if (unreachable) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (path.startsWith("/images/") && !path.contains("..")) {
                type = "image/png";
                body = resource("images/" + path.substring("/images/".length()));
            } else if (path.startsWith("/api/")) {
                Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
                params.putAll(params(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                body = answer(path.substring("/api/".length()), params).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new IOException("no such path");
            }
        } catch (Exception e) {
            status = e instanceof IOException ? 404 : 500;
            type = "text/plain";
            body = (status + ": " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static byte[] resource(String name) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/stubserver/" + name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        return bytes.toByteArray();
    }

    //endregion

    //region API

    /** A refused request: answered with its status and msg. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    synchronized JSONObject answer(String call, Map<String, String> p) throws Exception {
        long now = System.currentTimeMillis();
        try {
            settleEndedCompetitions(now);
            switch (call) {
                case "login.php":
                    return login(p);
                case "get_back_config.php":
                    return ok().put("back_config", backConfig);
                case "get_home_feed.php":
                    return homeFeed(user(p), page(p), now);
                case "get_my_competitions.php":
                    return myCompetitions(user(p), page(p), now);
                case "get_joined_competitions.php":
                    return joinedCompetitions(user(p), now);
                case "join_competition.php":
                    return join(user(p), competition(p), now);
                case "get_comments.php":
                    return comments(user(p), competition(p));
                case "add_comment.php":
                    return addComment(user(p), competition(p), p.getOrDefault("comment_text", "").trim(), now);
                case "get_winners.php":
                    return winners(user(p), competition(p));
                case "get_earnings.php":
                    return earnings(user(p), page(p));
                case "get_payouts.php":
                    return payouts(user(p), page(p));
                case "add_withdraw.php":
                    return withdraw(user(p), p, now);
                case "earn_cmt.php":
                    return earnComments(user(p), backConfig.getInt("video_watch_comments"));
                case "earn_inapp_cmt.php":
                    return earnComments(user(p), backConfig.getInt("inapp_num_comments"));
                case "save_token.php":
                    User owner = user(p);
                    owner.token = p.get("token");
                    return ok().put("user", userJson(owner));
                case "get_alarms.php":
                    return alarms(user(p), now);
                case "get_stick_notifications.php":
                    user(p);
                    return ok().put("notifications", stickyNotifications);
                default:
                    throw new IOException("no such call: " + call);
            }
        } catch (Refusal refusal) {
            return json().put("status", refusal.status).put("msg", refusal.getMessage());
        }
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String email = p.get("email");
        if (email == null || email.trim().isEmpty()) {
            throw new Refusal(400, "Email is required");
        }
        if (blockedEmails.contains(email.toLowerCase())) {
            throw new Refusal(401, BLOCKED_MSG);
        }
        User user = userByEmail(email);
        if (user == null) {
            user = new User();
            user.id = nextId++;
            user.email = email;
            user.name = p.getOrDefault("name", "");
            user.profilePicUrl = p.getOrDefault("profile_pic_url", "");
            user.signupType = p.get("signup_type");
            user.commentsLeft = newUserComments;
            users.add(user);
        }
        return ok().put("user", userJson(user));
    }

    private JSONObject homeFeed(User user, int page, long now) throws Exception {
        JSONArray list = new JSONArray();
        for (Competition competition : page(competitions, page)) {
            list.put(competitionJson(competition, user, now));
        }
        return ok().put("user", userJson(user)).put("back_config", backConfig).put("text_config", textConfig).put("competitions", list);
    }

    private JSONObject myCompetitions(User user, int page, long now) throws Exception {
        JSONArray list = new JSONArray();
        for (Competition competition : page(joined(user, now, false), page)) {
            list.put(competitionJson(competition, user, now));
        }
        return ok().put("user", userJson(user)).put("competitions", list);
    }

    private JSONObject joinedCompetitions(User user, long now) throws Exception {
        JSONArray list = new JSONArray();
        for (Competition competition : joined(user, now, true)) {
            list.put(competitionJson(competition, user, now));
        }
        return ok().put("competitions", list);
    }

    private List<Competition> joined(User user, long now, boolean runningOnly) {
        List<Competition> joined = new ArrayList<>();
        for (Competition competition : competitions) {
            if (competition.members.contains(user.id) && !(runningOnly && competition.ended(now))) {
                joined.add(competition);
            }
        }
        return joined;
    }

    private JSONObject join(User user, Competition competition, long now) throws Exception {
        if (competition.ended(now)) {
            throw new Refusal(400, "This contest has ended");
        }
        competition.members.add(user.id);
        return ok().put("competition", competitionJson(competition, user, now));
    }

    private JSONObject comments(User user, Competition competition) throws Exception {
        JSONArray list = new JSONArray();
        for (Comment comment : competition.comments) {
            User author = userById(comment.userId);
            list.put(json().put("id", comment.id).put("user_id", comment.userId).put("competition_id", competition.id)
                    .put("comment_text", comment.text).put("comment_dt", comment.dt)
                    .put("user_name", author.name).put("profile_pic_url", author.profilePicUrl));
        }
        return ok().put("comments", list);
    }

    /**
     * With text: stores the comment and spends one of the user's comments. Without (the app's
     * countdown reached zero): stores nothing and tells the user where the comments leave them.
     */
    private JSONObject addComment(User user, Competition competition, String text, long now) throws Exception {
        if (text.isEmpty()) {
            Winner place = null;
            for (Winner winner : standings(competition)) {
                if (winner.userId == user.id) {
                    place = winner;
                }
            }
            String msg = place == null ? "The contest is over. You did not win this time, never give up!"
                    : "Congratulations! You won position " + place.position + " and Rs" + place.amount + " in " + competition.name;
            return ok().put("msg", msg).put("user", userJson(user));
        }
        if (competition.ended(now)) {
            throw new Refusal(400, "This contest has ended");
        }
        if (user.commentsLeft <= 0) {
            throw new Refusal(400, "You have no comments left");
        }
        Comment comment = new Comment();
        comment.id = nextId++;
        comment.userId = user.id;
        comment.text = text;
        comment.dt = date(now);
        competition.comments.add(comment);
        user.commentsLeft--;
        return ok().put("comment", json().put("id", comment.id)).put("user", userJson(user));
    }

    private JSONObject winners(User user, Competition competition) throws Exception {
        JSONArray list = new JSONArray();
        for (Winner winner : winners) {
            if (winner.competitionId == competition.id) {
                list.put(winnerJson(winner));
            }
        }
        return ok().put("winners", list);
    }

    private JSONObject earnings(User user, int page) throws Exception {
        List<Winner> wins = new ArrayList<>();
        for (Winner winner : winners) {
            if (winner.userId == user.id) {
                wins.add(winner);
            }
        }
        JSONArray list = new JSONArray();
        for (Winner winner : page(wins, page)) {
            list.put(winnerJson(winner).put("competition_name", competition(winner.competitionId).name));
        }
        return ok().put("earnings", list);
    }

    private JSONObject payouts(User user, int page) throws Exception {
        List<Payout> own = new ArrayList<>();
        for (int i = payouts.size() - 1; i >= 0; i--) {
            if (payouts.get(i).userId == user.id) {
                own.add(payouts.get(i));
            }
        }
        JSONArray list = new JSONArray();
        for (Payout payout : page(own, page)) {
            list.put(payoutJson(payout));
        }
        return ok().put("user", userJson(user))
                .put("back_config", json().put("minimum_withdraw_balance", backConfig.getDouble("minimum_withdraw_balance")))
                .put("payouts", list);
    }

    private JSONObject withdraw(User user, Map<String, String> p, long now) throws Exception {
        double amount;
        try {
            amount = Double.parseDouble(p.getOrDefault("payout_amount", ""));
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Please enter valid payamount");
        }
        if (amount < backConfig.getDouble("minimum_withdraw_balance")) {
            throw new Refusal(400, "Amount cannot be less than minimum amount");
        }
        if (amount > user.wallet) {
            throw new Refusal(400, "Insufficient balance");
        }
        user.wallet -= amount;
        Payout payout = new Payout();
        payout.id = nextId++;
        payout.userId = user.id;
        payout.status = "pending";
        payout.dt = date(now);
        payout.amount = p.get("payout_amount");
        payout.payType = p.getOrDefault("pay_type", "");
        payout.mobile = p.getOrDefault("mobile", "");
        payouts.add(payout);
        return ok().put("user", userJson(user)).put("payout", payoutJson(payout));
    }

    private JSONObject earnComments(User user, int comments) throws Exception {
        user.commentsLeft += comments;
        return ok().put("user", userJson(user));
    }

    private JSONObject alarms(User user, long now) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            long at = alarm.getLong("at_millis");
            if (at > now) {
                list.put(json().put("id", alarm.getInt("id")).put("alarm_title", alarm.getString("alarm_title"))
                        .put("alarm_description", alarm.getString("alarm_description")).put("alarm_dt", date(at))
                        .put("remaining_ts", (at - now) / 1000).put("ad_image", alarm.getString("ad_image"))
                        .put("redirect_url", alarm.getString("redirect_url")).put("button_text", alarm.getString("button_text")));
            }
        }
        return ok().put("alarms", list);
    }

    //endregion

    //region rules

    /** Credits the winners of each competition that has ended, once. */
    private void settleEndedCompetitions(long now) {
        for (Competition competition : competitions) {
            if (competition.ended(now) && !competition.settled) {
                competition.settled = true;
                for (Winner winner : standings(competition)) {
                    winner.id = nextId++;
                    winners.add(winner);
                    userById(winner.userId).wallet += Double.parseDouble(winner.amount);
                }
            }
        }
    }

    /**
     * The places as the comments stand: from the last comment back, one place per distinct user.
     * member_price_json's first entry gives its member_count users position 1 and its
     * price_amount, the next entry the next users position 2, and so on.
     */
    List<Winner> standings(Competition competition) {
        Set<Integer> placed = new LinkedHashSet<>();
        for (int i = competition.comments.size() - 1; i >= 0; i--) {
            placed.add(competition.comments.get(i).userId);
        }
        List<Winner> places = new ArrayList<>();
        List<Integer> order = new ArrayList<>(placed);
        int next = 0;
        try {
            for (int entry = 0; entry < competition.memberPrice.length(); entry++) {
                JSONObject prize = competition.memberPrice.getJSONObject(entry);
                for (int n = 0; n < prize.getInt("member_count") && next < order.size(); n++) {
                    Winner winner = new Winner();
                    winner.userId = order.get(next++);
                    winner.competitionId = competition.id;
                    winner.position = entry + 1;
                    winner.amount = prize.getString("price_amount");
                    places.add(winner);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad member_price_json of competition " + competition.id, e);
        }
        return places;
    }

    private User user(Map<String, String> p) throws Refusal {
        User user = userById(intParam(p, "user_id"));
        if (user == null) {
            throw new Refusal(404, "Unknown user");
        }
        if (blockedEmails.contains(user.email.toLowerCase())) {
            throw new Refusal(401, BLOCKED_MSG);
        }
        return user;
    }

    private User userById(int id) {
        for (User user : users) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private Competition competition(Map<String, String> p) throws Refusal {
        Competition competition = competition(intParam(p, "competition_id"));
        if (competition == null) {
            throw new Refusal(404, "Unknown contest");
        }
        return competition;
    }

    private static int page(Map<String, String> p) throws Refusal {
        return Math.max(1, intParam(p, "page"));
    }

    private static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static int intParam(Map<String, String> p, String name) throws Refusal {
        try {
            return Integer.parseInt(p.getOrDefault(name, ""));
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Invalid " + name);
        }
    }

    //endregion

    //region JSON

    private static JSONObject json() {
        return new JSONObject();
    }

    private static JSONObject ok() throws Exception {
        return json().put("status", 200);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static JSONObject userJson(User user) throws Exception {
        return json().put("id", user.id).put("name", user.name).put("email", user.email)
                .put("profile_pic_url", user.profilePicUrl).put("wallet_amount", user.wallet)
                .put("comments_left", user.commentsLeft);
    }

    private static JSONObject competitionJson(Competition competition, User user, long now) throws Exception {
        return json().put("id", competition.id).put("name", competition.name)
                .put("description", competition.description).put("end_date", date(competition.endMillis))
                .put("price", competition.price).put("joined", competition.members.contains(user.id) ? "1" : "0")
                .put("status", competition.ended(now) ? "ended" : "ongoing")
                .put("remaining_ts", Math.max(0, (competition.endMillis - now) / 1000))
                .put("member_price_json", competition.memberPrice.toString());
    }

    private JSONObject winnerJson(Winner winner) throws Exception {
        return json().put("id", winner.id).put("user_id", winner.userId).put("user_name", userById(winner.userId).name)
                .put("competition_id", winner.competitionId).put("amount", winner.amount).put("position", winner.position);
    }

    private static JSONObject payoutJson(Payout payout) throws Exception {
        return json().put("id", payout.id).put("user_id", payout.userId).put("status", payout.status)
                .put("payout_dt", payout.dt).put("pay_comments", "").put("payout_amount", payout.amount)
                .put("pay_type", payout.payType).put("mobile", payout.mobile)
                .put("transaction_id", payout.transactionId == null ? JSONObject.NULL : payout.transactionId);
    }

    //endregion

    //region state

    public static final class User {
        public int id;
        public String name;
        public String email;
        public String profilePicUrl;
        public String signupType;
        public String token;
        public double wallet;
        public int commentsLeft;
    }

    public static final class Competition {
        public int id;
        public String name;
        public String description;
        public String price;
        public JSONArray memberPrice;
        public long endMillis;
        public final Set<Integer> members = new LinkedHashSet<>();
        public final List<Comment> comments = new ArrayList<>();
        boolean settled;

        public boolean ended(long now) {
            return now >= endMillis;
        }
    }

    public static final class Comment {
        public int id;
        public int userId;
        public String text;
        public String dt;
    }

    public static final class Winner {
        public int id;
        public int userId;
        public int competitionId;
        public int position;
        public String amount;
    }

    public static final class Payout {
        public int id;
        public int userId;
        public String status;
        public String dt;
        public String amount;
        public String payType;
        public String mobile;
        public String transactionId;
    }

    //endregion
}
