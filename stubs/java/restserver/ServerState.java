/*
 * Stand-in for the product's REST API server, which can't be had here: the server's state and the
 * work of each endpoint. Users, their auth tokens, balances, profiles, validation codes, missed
 * calls and address books live in memory; products, rates, countries, languages and the account
 * hosts come from /restserver/data.json on the class path.
 */
package restserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerState {

    /** Envelope status codes of the v2-v4 endpoints: success, and an unknown user or session. */
    static final String OK = "0000";
    static final String INVALID_SESSION = "2222";

    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    /** Pending validations by validation token; only the newest per number is kept. */
    private final Map<String, Validation> validations = new HashMap<String, Validation>();
    /** The last code sent to each number (digits only). */
    private final Map<String, String> lastCodes = new HashMap<String, String>();

    /** An HTTP status and a JSON body. */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static final class User {
        String id;
        String number;
        String country;
        String currency;
        String balance;
        Date expiry;
        String authToken;
        String imPassword;
        String sipPassword;
        String email = "";
        String deviceId = "";
        String pushToken = "";
        String platform = "";
        final Map<String, JSONObject> profiles = new LinkedHashMap<String, JSONObject>();
        final List<MissedCall> missedCalls = new ArrayList<MissedCall>();
        final Map<String, String> addressBook = new LinkedHashMap<String, String>();
    }

    private static final class Validation {
        String token;
        String number;
        String type;
        String code;
        String name;
        /** The user whose number changes to this one once validated, or null. */
        User owner;
    }

    private static final class MissedCall {
        long time;
        String from;
        String profileNumber;
    }

    ServerState() throws IOException, JSONException {
        InputStream in = ServerState.class.getResourceAsStream("/restserver/data.json");
        if (in == null) {
            throw new IOException("/restserver/data.json is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            data = new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } finally {
            in.close();
        }
    }

    static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    private static Reply envelope(String statusCode, Object content) throws JSONException {
        JSONObject body = new JSONObject().put("statusCode", statusCode);
        if (content != null) {
            body.put("content", content);
        }
        return ok(body);
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    // ---------------------------------------------------------------------------------------------
    // Lookups

    private User userByNumber(String number) {
        for (User u : users.values()) {
            if (u.number.equals(number)) {
                return u;
            }
        }
        return null;
    }

    private User userByToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (u.authToken.equals(token)) {
                return u;
            }
        }
        return null;
    }

    /** The user of {user:{auth:{token}}}, when it is the customer named in the path. */
    private User userForPath(String customerId, JSONObject body) {
        JSONObject user = body.optJSONObject("user");
        JSONObject auth = user == null ? null : user.optJSONObject("auth");
        User u = userByToken(auth == null ? null : auth.optString("token"));
        return u != null && u.id.equals(customerId) ? u : null;
    }

    /** The user of {userContainer:{userToken}}. */
    private User userForContainer(JSONObject body) {
        JSONObject container = body.optJSONObject("userContainer");
        return userByToken(container == null ? null : container.optString("userToken"));
    }

    /** The country entry whose calling code is the longest prefix of the number, or null. */
    private JSONObject countryForNumber(String number) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        JSONObject best = null;
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            String code = c.getString("countryCode");
            if (number.startsWith(code)
                    && (best == null || code.length() > best.getString("countryCode").length())) {
                best = c;
            }
        }
        return best;
    }

    private String currencyFor(String countryIso) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            if (c.getString("countryISOCode").equalsIgnoreCase(countryIso)) {
                return c.optString("currency", data.getString("defaultCurrency"));
            }
        }
        return data.getString("defaultCurrency");
    }

    // ---------------------------------------------------------------------------------------------
    // Validation codes

    private Validation newValidation(String number, String type, String name, User owner) {
        Iterator<Validation> it = validations.values().iterator();
        while (it.hasNext()) {
            if (it.next().number.equals(number)) {
                it.remove();
            }
        }
        Validation v = new Validation();
        v.token = hex(16);
        v.number = number;
        v.type = type;
        v.name = name;
        v.owner = owner;
        v.code = String.format("%04d", random.nextInt(10000));
        validations.put(v.token, v);
        lastCodes.put(number, v.code);
        System.out.println(("voice".equals(type) ? "Voice call" : "SMS") + " to +" + number
                + ": your code is " + v.code);
        return v;
    }

    synchronized String lastCodeFor(String number) {
        return lastCodes.get(digits(number));
    }

    synchronized String pushTokenOf(String number) {
        User u = userByNumber(digits(number));
        return u == null ? "" : u.pushToken;
    }

    /** POST v1/rest/{host}/user {user:{name, phone_number}, validation_type}. */
    Reply requestValidation(JSONObject body, String host) throws JSONException {
        JSONObject user = body.optJSONObject("user");
        String type = body.optString("validation_type");
        String number = digits(user == null ? null : user.optString("phone_number"));
        if (number.isEmpty() || !("sms".equals(type) || "voice".equals(type))) {
            return error(400, "Malformed URI/Parameters");
        }
        Validation v = newValidation(number, type, user.optString("name"), null);
        return new Reply(201, new JSONObject()
                .put("href", "/v1/rest/" + host + "/validate/" + v.token)
                .put("validation_token", v.token)
                .put("validation_type", v.type));
    }

    /** POST v1/rest/{host}/validate/{token} {validation_code, validation_type}. */
    Reply validate(String token, JSONObject body, String host) throws JSONException {
        Validation v = validations.get(token);
        if (v == null) {
            return error(404, "Unknown validation token");
        }
        String code = body.optString("validation_code");
        if (code.isEmpty()) {
            return error(400, "Malformed URI/Parameters");
        }
        if (!code.equals(v.code)) {
            return error(422, "Wrong validation code");
        }
        validations.remove(token);
        User u = userByNumber(v.number);
        if (u == null && v.owner != null) {
            u = v.owner;
            u.number = v.number;
            JSONObject principal = u.profiles.get("principal");
            principal.put("phone_number", u.number);
        } else if (u == null) {
            u = createUser(v.number, v.name);
        }
        return ok(new JSONObject()
                .put("href", "/v1/rest/" + host + "/user/" + u.id)
                .put("user", u.id)
                .put("auth", new JSONObject().put("token", u.authToken).put("user", u.id))
                .put("expire", day(u.expiry)));
    }

    private User createUser(String number, String name) throws JSONException {
        User u = new User();
        do {
            u.id = String.valueOf(10000000 + random.nextInt(90000000));
        } while (users.containsKey(u.id));
        u.number = number;
        JSONObject country = countryForNumber(number);
        u.country = country == null ? "" : country.getString("countryISOCode");
        u.currency = currencyFor(u.country);
        u.balance = data.getString("initialBalance");
        u.expiry = new Date(System.currentTimeMillis() + data.getLong("validityDays") * 86400000L);
        u.authToken = hex(16);
        u.imPassword = hex(8);
        u.sipPassword = hex(8);
        u.profiles.put("principal", new JSONObject()
                .put("phone_number", number)
                .put("country", u.country)
                .put("available", 1)
                .put("city", "")
                .put("state", "")
                .put("expiry", day(u.expiry))
                .put("name", name == null ? "" : name)
                .put("avatar", "")
                .put("vm_path", "")
                .put("voice_mail", 0)
                .put("durationID", -1)
                .put("principal", true));
        users.put(u.id, u);
        return u;
    }

    // ---------------------------------------------------------------------------------------------
    // v1 user endpoints

    /** POST v1/rest/{host}/login/{customerId}/{deviceId}: the IM and VoIP accounts of the user. */
    Reply login(String customerId, String deviceId, JSONObject body) throws JSONException {
        User u = userForPath(customerId, body);
        JSONObject user = body.getJSONObject("user");
        if (u == null || !digits(user.optString("phone_number")).equals(u.number)) {
            return error(401, "Invalid user token");
        }
        if (!user.optString("country").isEmpty()) {
            u.country = user.optString("country");
        }
        u.email = user.optString("email", u.email);
        if (!user.optString("nickname").isEmpty()) {
            u.profiles.get("principal").put("name", user.optString("nickname"));
        }
        u.deviceId = deviceId;
        JSONObject device = body.optJSONObject("device");
        if (device != null) {
            JSONObject push = device.optJSONObject("push");
            JSONObject physical = device.optJSONObject("physical");
            u.pushToken = push == null ? "" : push.optString("token");
            u.platform = physical == null ? "" : physical.optString("platform");
        }
        JSONObject im = data.getJSONObject("im");
        JSONObject voip = data.getJSONObject("voip");
        return ok(new JSONObject()
                .put("im", new JSONObject()
                        .put("auth_token", u.imPassword)
                        .put("user", u.number)
                        .put("domain", im.getString("domain"))
                        .put("xmpp", new JSONObject()
                                .put("server", im.getString("server"))
                                .put("port", im.getInt("port"))
                                .put("protocol", im.getString("protocol"))))
                .put("voip", new JSONObject()
                        .put("auth_token", u.sipPassword)
                        .put("user", u.number)
                        .put("domain", voip.getString("domain"))
                        .put("sip", new JSONObject()
                                .put("local_port", voip.getInt("local_port"))
                                .put("server", voip.getString("server"))
                                .put("port", voip.getInt("port"))
                                .put("register_interval", voip.getInt("register_interval"))
                                .put("protocol", voip.getString("protocol")))
                        .put("stun", new JSONObject().put("server", voip.getString("stun")))
                        .put("rtp", new JSONObject().put("local_port", voip.getInt("rtp_local_port")))));
    }

    /** POST v1/rest/{host}/user/{customerId}/: the user's profiles. */
    Reply userInfo(String customerId, JSONObject body) throws JSONException {
        User u = userForPath(customerId, body);
        return u == null ? error(401, "Invalid user token") : ok(profilesOf(u));
    }

    private static JSONObject profilesOf(User u) throws JSONException {
        JSONObject profiles = new JSONObject();
        for (Map.Entry<String, JSONObject> e : u.profiles.entrySet()) {
            profiles.put(e.getKey(), e.getValue());
        }
        return new JSONObject().put("profiles", profiles);
    }

    /**
     * POST v1/rest/{host}/user/{customerId}/profile/{profileId} {user:{auth}, field: value...}:
     * stores every field but "user" in the profile (a profile field update, or avatar and
     * thumbnail for an image upload) and answers with all profiles.
     */
    Reply updateProfile(String customerId, String profileId, JSONObject body) throws JSONException {
        User u = userForPath(customerId, body);
        if (u == null) {
            return error(401, "Invalid user token");
        }
        JSONObject profile = u.profiles.get(profileId);
        if (profile == null) {
            return error(404, "Unknown profile");
        }
        if (body.has("phone_number") || body.has("principal")) {
            return error(400, "Malformed URI/Parameters");
        }
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"user".equals(key)) {
                profile.put(key, body.get(key));
            }
        }
        // A stored voice mail file is announced with status 2, the one the SDK downloads.
        if (!body.optString("vm_path").isEmpty() && !body.has("voice_mail")) {
            profile.put("voice_mail", 2);
        }
        return ok(profilesOf(u));
    }

    /** POST v1/rest/{host}/user/{customerId}/balance. */
    Reply balance(String customerId, JSONObject body) throws JSONException {
        User u = userForPath(customerId, body);
        if (u == null) {
            return error(401, "Invalid user token");
        }
        return ok(new JSONObject().put("balance", u.balance).put("currency", u.currency)
                .put("expiry", day(u.expiry)));
    }

    /** POST v1/rest/{host}/user/{customerId}/products: the top-ups on sale. */
    Reply products(String customerId, JSONObject body) throws JSONException {
        if (userForPath(customerId, body) == null) {
            return error(401, "Invalid user token");
        }
        return ok(new JSONObject().put("result", 0).put("products", data.getJSONArray("products")));
    }

    // ---------------------------------------------------------------------------------------------
    // v2-v4 endpoints

    /** POST v3/purchase/getexpirationtime {userContainer}. */
    Reply expirationTime(JSONObject body) throws JSONException {
        User u = userForContainer(body);
        if (u == null) {
            return envelope(INVALID_SESSION, null);
        }
        // The SDK reads "yyyy-MM-dd hh:mm:ss"; the expiry is at the start of its day.
        return envelope(OK, new JSONObject().put("expirationTime", day(u.expiry) + " 00:00:00"));
    }

    /** POST {host}/v3/purchase/getcallpriceperminutetoallcountries {userContainer, currencyCode}. */
    Reply callPrices(JSONObject body) throws JSONException {
        if (userForContainer(body) == null) {
            return error(401, "Invalid user token");
        }
        // The rates are in the default currency; they are answered in the code asked for.
        String currency = body.optString("currencyCode").toUpperCase(Locale.US);
        JSONObject exchangeRates = data.getJSONObject("exchangeRates");
        if (!exchangeRates.has(currency)) {
            return error(400, "Malformed URI/Parameters");
        }
        BigDecimal exchangeRate = new BigDecimal(exchangeRates.getString(currency));
        JSONArray rates = data.getJSONArray("rates");
        JSONArray countries = new JSONArray();
        for (int i = 0; i < rates.length(); i++) {
            JSONObject r = rates.getJSONObject(i);
            countries.put(new JSONObject()
                    .put("countryISOCode", r.getString("countryISOCode"))
                    .put("prices", new JSONArray()
                            .put(new JSONObject().put("destinationType", "FIXED")
                                    .put("price", convert(r.getString("fixed"), exchangeRate)))
                            .put(new JSONObject().put("destinationType", "MOBILE")
                                    .put("price", convert(r.getString("mobile"), exchangeRate)))));
        }
        return ok(new JSONObject().put("countries", countries));
    }

    /** A price in the default currency, in another at the exchange rate, to four decimals. */
    private static String convert(String price, BigDecimal exchangeRate) {
        return new BigDecimal(price).multiply(exchangeRate).setScale(4, RoundingMode.HALF_UP).toPlainString();
    }

    /** Records a call to a user's number that nobody answered (the SIP side's report). */
    synchronized void addMissedCall(String toNumber, String fromNumber) {
        User u = userByNumber(digits(toNumber));
        if (u == null) {
            throw new IllegalArgumentException("No user has the number " + toNumber);
        }
        MissedCall call = new MissedCall();
        call.time = System.currentTimeMillis();
        call.from = digits(fromNumber);
        call.profileNumber = u.number;
        u.missedCalls.add(call);
    }

    /** Sets the balance of the user with the number (a call charged, a top-up paid). */
    synchronized void setBalance(String number, String balance) {
        User u = userByNumber(digits(number));
        if (u == null) {
            throw new IllegalArgumentException("No user has the number " + number);
        }
        u.balance = balance;
    }

    /**
     * POST {host}/v2/communication/getmissedcalls {userContainer, ..., noOfLastCalls}: the newest
     * missed calls not older than the Last-Modified header ("yyyy-MM-dd'T'HH:mm:ss+01:00").
     */
    Reply missedCalls(JSONObject body, String lastModified) throws JSONException {
        User u = userForContainer(body);
        if (u == null) {
            return envelope(INVALID_SESSION, null);
        }
        long since = 0;
        if (lastModified != null && !lastModified.trim().isEmpty()) {
            try {
                since = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                        .parse(lastModified.trim()).getTime();
            } catch (ParseException e) {
                return error(400, "Malformed Last-Modified");
            }
        }
        int limit = body.optInt("noOfLastCalls", 15);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        JSONArray content = new JSONArray();
        for (int i = u.missedCalls.size() - 1; i >= 0 && content.length() < limit; i--) {
            MissedCall call = u.missedCalls.get(i);
            // Whole seconds, as the header has no finer time.
            if (call.time / 1000 >= since / 1000) {
                content.put(new JSONObject()
                        .put("callTime", format.format(new Date(call.time)))
                        .put("originatingNumber", call.from)
                        .put("profileNumber", call.profileNumber));
            }
        }
        return envelope(OK, content);
    }

    /**
     * POST {host}/v4/start {phoneNumber, countryISO, ..., userToken?}: starts the verification of
     * a number. 0000: the number is the caller's own, 2222: a free number, a code is sent for both;
     * 1111: the number has an account and no token was given (its customer id is returned);
     * 7010: the number belongs to another account.
     */
    Reply start(JSONObject body) throws JSONException {
        String number = digits(body.optString("phoneNumber"));
        if (number.isEmpty()) {
            return error(400, "Malformed URI/Parameters");
        }
        String token = body.optString("userToken");
        User owner = userByToken(token);
        User holder = userByNumber(number);
        if (holder != null && holder == owner) {
            return envelope(OK, new JSONObject()
                    .put("validationId", newValidation(number, "sms", "", owner).token));
        }
        if (holder != null && token.isEmpty()) {
            return envelope("1111", new JSONObject().put("customerId", holder.id));
        }
        if (holder != null) {
            return envelope("7010", null);
        }
        return envelope(INVALID_SESSION, new JSONObject()
                .put("validationId", newValidation(number, "sms", "", owner).token));
    }

    /** The user of {username, userToken} (the address book requests). */
    private User userForAddressBook(JSONObject body) {
        User u = userByToken(body.optString("userToken"));
        return u != null && u.id.equals(body.optString("username")) ? u : null;
    }

    /**
     * POST {host}/v4/abs/filterregisteredusers {username, userToken, phoneNumber, addressBook:
     * [{referId, number}]}: the entries whose number has an account; capSame is 1 when that
     * account last logged in on the caller's platform, capOther when on another.
     */
    Reply filterRegisteredUsers(JSONObject body) throws JSONException {
        User u = userForAddressBook(body);
        if (u == null) {
            return envelope(INVALID_SESSION, null);
        }
        JSONArray book = body.optJSONArray("addressBook");
        JSONArray found = new JSONArray();
        for (int i = 0; book != null && i < book.length(); i++) {
            String number = book.getJSONObject(i).optString("number");
            User other = userByNumber(digits(number));
            if (other != null && !digits(number).isEmpty()) {
                boolean same = other.platform.equalsIgnoreCase(u.platform);
                found.put(new JSONObject()
                        .put("number", number)
                        .put("capSame", same ? 1 : 0)
                        .put("capOther", same ? 0 : 1)
                        .put("avatar", other.profiles.get("principal").optString("avatar")));
            }
        }
        return envelope(OK, new JSONObject().put("addressBook", found));
    }

    /**
     * POST {host}/v2/abs/syncaddressbook {username, userToken, phoneNumber, addressBook:
     * [{name, number}]}: merges the contacts into the user's stored address book and answers
     * with its size.
     */
    Reply syncAddressBook(JSONObject body) throws JSONException {
        User u = userForAddressBook(body);
        if (u == null) {
            return envelope(INVALID_SESSION, null);
        }
        JSONArray book = body.optJSONArray("addressBook");
        for (int i = 0; book != null && i < book.length(); i++) {
            JSONObject entry = book.getJSONObject(i);
            String number = digits(entry.optString("number"));
            if (!number.isEmpty()) {
                u.addressBook.put(number, entry.optString("name"));
            }
        }
        return envelope(OK, new JSONObject().put("noOfContacts", u.addressBook.size()));
    }

    /** GET {host}/v2/signup/getsupportedcountries. */
    Reply supportedCountries() throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        JSONArray list = new JSONArray();
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            list.put(new JSONObject()
                    .put("countryName", c.getString("countryName"))
                    .put("countryCode", c.getString("countryCode"))
                    .put("countryISOCode", c.getString("countryISOCode")));
        }
        return envelope(OK, new JSONObject().put("country", list));
    }

    /** GET {host}/v3/signup/getavailablevvlanguages: the voice validation languages. */
    Reply languages() throws JSONException {
        return envelope(OK, new JSONObject().put("languageList", data.getJSONArray("languages")));
    }

    /** GET {host}/v2/signup/identifycountrybyipaddress: every caller here is on this machine. */
    Reply countryByIp() throws JSONException {
        String iso = data.getString("ipCountry");
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            if (c.getString("countryISOCode").equals(iso)) {
                return envelope(OK, new JSONObject().put("countryContainer", new JSONObject()
                        .put("countryCode", c.getString("countryCode"))
                        .put("countryISOCode", iso)));
            }
        }
        return envelope(OK, new JSONObject().put("countryContainer", new JSONObject()));
    }
}
