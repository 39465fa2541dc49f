package com.melnevex.buffet.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static com.melnevex.buffet.server.LocalServer.J;
import static com.melnevex.buffet.server.LocalServer.fail;

/** Users, sessions and each user's library, collections, bookmarks and last pages, in memory. */
class Accounts {

    /** Access tokens live this long (ms); -Dserver.tokenTtl changes it (tests of the refresh path). */
    static long tokenTtl() {
        return Long.getLong("server.tokenTtl", 3600_000L);
    }

    static final class User {
        int id, memberId;                // memberId: the account's member id, a number of its own (the profile item's id)
        String userName, email, firstName = "", lastName = "", gender = "", dateOfBirth = "", phone = "", profileImageUrl = "";
        /** sha256Hex(password + "|" + lower(userName)): the first round of the app's salted hash */
        String passwordHash;
        long registered = System.currentTimeMillis();
        final Map<String, long[]> shelf = new LinkedHashMap<>();          // code -> {added, lastOpen}
        final List<String> subscriptions = new ArrayList<>();             // magazine codes
        final List<JsonObject> collections = new ArrayList<>();
        final Map<String, List<JsonObject>> bookmarks = new LinkedHashMap<>();
        final Map<String, JsonObject> lastPages = new LinkedHashMap<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final List<String> readMessages = new ArrayList<>();
        final List<String> wishlist = new ArrayList<>();
        final List<String> loans = new ArrayList<>();                     // codes read online (borrowed)
        int revision;
    }

    static final class Session {
        String accessToken, refreshToken, deviceId;
        User user;                       // null: guest
        long expires;
        boolean revoked;
    }

    final Map<String, User> users = new LinkedHashMap<>();      // lower(userName) -> user
    final Map<String, Session> sessions = new LinkedHashMap<>(); // access token -> session
    final Map<String, Session> refresh = new LinkedHashMap<>();  // refresh token -> session
    final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final List<JsonObject> reports = new ArrayList<>();
    final List<JsonObject> pushTokens = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;
    private int nextMemberId = 5001;

    String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String firstRound(String userName, String password) {
        return LocalServer.sha256(password + "|" + userName.toLowerCase(Locale.ROOT));
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    User register(String userName, String email, String hash, String password) {
        if (userName == null || userName.trim().isEmpty()) throw fail(400, "InvalidUserName", "A user name is required");
        String key = userName.trim().toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) throw fail(409, "UserNameTaken", "This user name is already registered");
        if ((hash == null || hash.isEmpty()) && (password == null || password.isEmpty()))
            throw fail(400, "InvalidPassword", "A password is required");
        User u = new User();
        u.id = nextId++;
        u.memberId = nextMemberId++;
        u.userName = userName.trim();
        u.email = email != null && !email.isEmpty() ? email : userName.contains("@") ? userName.trim() : "";
        u.passwordHash = hash != null && !hash.isEmpty() ? hash : firstRound(u.userName, password);
        users.put(key, u);
        return u;
    }

    User find(String userName) {
        return userName == null ? null : users.get(userName.trim().toLowerCase(Locale.ROOT));
    }

    User byId(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    /** Checks the app's login hash: sha256Hex(UPPER(userName) + "|" + firstRound + "|" + nonce). */
    User login(String userName, String passwordHash, String nonce) {
        User u = find(userName);
        if (u == null || passwordHash == null || nonce == null
                || !LocalServer.sha256(userName.trim().toUpperCase(Locale.ROOT) + "|" + u.passwordHash + "|" + nonce).equalsIgnoreCase(passwordHash))
            throw fail(401, "InvalidCredentials", "The user name or password is incorrect");
        return u;
    }

    Session open(User u, String deviceId) {
        Session s = new Session();
        s.user = u;
        s.deviceId = deviceId;
        s.accessToken = newToken();
        s.refreshToken = newToken();
        s.expires = System.currentTimeMillis() + tokenTtl();
        sessions.put(s.accessToken, s);
        refresh.put(s.refreshToken, s);
        if (u != null && deviceId != null && !deviceId.isEmpty() && !u.devices.containsKey(deviceId))
            u.devices.put(deviceId, J.o("deviceId", deviceId, "deviceName", "Device " + (u.devices.size() + 1), "deviceKey", deviceId,
                    "deviceSecret", LocalServer.sha256(deviceId + u.id).substring(0, 12), "platform", "android",
                    "registeredDate", iso(System.currentTimeMillis())));
        return s;
    }

    /** A new access token for a refresh token; the old access token stops working. */
    Session renew(String refreshToken, String oldAccess) {
        Session old = refreshToken == null ? null : refresh.get(refreshToken);
        if (old == null && oldAccess != null) {
            Session byAccess = sessions.get(oldAccess);
            if (byAccess != null && byAccess.refreshToken.equals(refreshToken)) old = byAccess;
        }
        if (old == null || old.revoked) throw fail(401, "InvalidRefreshToken", "The refresh token is not valid");
        sessions.remove(old.accessToken);
        refresh.remove(old.refreshToken);
        old.revoked = true;
        return open(old.user, old.deviceId);
    }

    void close(String token) {
        Session s = token == null ? null : sessions.remove(token);
        if (s != null) {
            s.revoked = true;
            refresh.remove(s.refreshToken);
        }
    }

    /** The session of a request's token: 401 when it is missing, unknown or expired. */
    Session session(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.revoked) throw fail(401, "InvalidToken", "Sign in is required");
        if (s.expires < System.currentTimeMillis()) throw fail(401, "TokenExpired", "The access token has expired");
        return s;
    }

    /** The signed-in user of a token; when the path names a user (id, name or the userItem's key) it must be that user. */
    User user(String token, String pathUserId) {
        Session s = session(token);
        if (s.user == null) throw fail(403, "GuestNotAllowed", "Sign in is required");
        if (pathUserId != null && !pathUserId.equals("0") && !pathUserId.equals(String.valueOf(s.user.id))
                && !pathUserId.equalsIgnoreCase(s.user.userName) && !pathUserId.equals(userKey(s.user)))
            throw fail(403, "Forbidden", "This token belongs to another user");
        return s.user;
    }

    /** AuthSession as the app stores it. */
    static JsonObject auth(Session s) {
        User u = s.user;
        long ttl = Math.max(0, (s.expires - System.currentTimeMillis()) / 1000);
        String id = u == null ? "0" : String.valueOf(u.id);
        return J.o("accessToken", s.accessToken, "refreshToken", s.refreshToken, "sessionKey", s.accessToken,
                "sessionToken", s.accessToken, "userId", u == null ? 0 : u.id, "accountId", u == null ? 0 : u.id, "legacyId", u == null ? 0 : u.id,
                "userIdentifier", id, "melnevexUserId", id, "userName", u == null ? "Guest" : u.userName, "isGuest", u == null,
                "isNewUser", u != null && u.shelf.isEmpty() && u.collections.isEmpty(), "appCode", "", "expiresIn", ttl, "expiresAt", s.expires);
    }

    /** ProfileDetailInfo. */
    static JsonObject profile(User u) {
        String[] d = u.dateOfBirth == null ? new String[0] : u.dateOfBirth.split("-");
        return J.o("emailAddress", u.email, "firstName", u.firstName, "lastName", u.lastName, "gender", u.gender,
                "dateOfBirth", u.dateOfBirth, "mobilePhoneNumber", u.phone, "profileImageUrl", u.profileImageUrl,
                "registrationDate", iso(u.registered), "isVerified", true, "isDevice", false,
                "birthYear", d.length > 0 ? num(d[0]) : 0, "birthMonth", d.length > 1 ? num(d[1]) : 0, "birthDay", d.length > 2 ? num(d[2]) : 0);
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The key userItem hands out for the user (the profile's userKey, which the app puts in some paths). */
    static String userKey(User u) {
        return LocalServer.sha256("user|" + u.id).substring(0, 16);
    }

    /** The user item (userInfo, user/{id}); nothing is paid, so the permission level is free (0). */
    static JsonObject userItem(User u) {
        return J.o("id", u.memberId, "userId", u.id, "melnevexMeUserId", u.id, "userName", u.userName, "displayName",
                (u.firstName + " " + u.lastName).trim().isEmpty() ? u.userName : (u.firstName + " " + u.lastName).trim(),
                "email", u.email, "emailAddress", u.email, "firstName", u.firstName, "lastName", u.lastName,
                "profileImageUrl", u.profileImageUrl, "permissionLevel", 0, "isPaid", false, "isTrial", false,
                "effectiveAppCode", "", "userKey", userKey(u), "isFlagged", false,
                "isExternal", false, "isEnabled", true, "authentication", J.o("isExternal", false, "provider", "melnevex"),
                "testInfo", J.o("isEnabled", false));
    }
}
