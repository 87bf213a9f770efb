/*
 * Stand-in for the sign-in server, for the tests and the start: a plain HTTP server on 127.0.0.1
 * (port chosen at run time) with a small account store of its own. It answers the login
 * service's ClientLogin-style /auth and /setup/login, the setup screens' /setup/create,
 * /setup/checkavail and /setup/ratepw, and serves the captcha images it asks
 * for under /accounts/. The app reaches it through the URL rules of settings().
 */
package com.google.android.gsf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each request runs through handle, which decodes the body by the charset named in Content-Type
 * (ISO-8859-1 when none is named). Then, holding this object's lock, the same one addAccount and
 * isValidToken take, it dispatches by path to the form-encoded /auth, the captcha image lookup or
 * the JSON setup calls, and answers 404 for any other path and 400 when a setup body is not valid
 * JSON. Accounts are keyed by their lowercased address, so lookups ignore case. Every token handed
 * out is a random string recorded with the account and service it was issued for, and isValidToken
 * and a create call carrying an SID are checked against that record. Once an account reaches three
 * failed sign-ins since its last success, both login paths ask for a captcha before looking at the
 * password, and each captcha token is removed by the first answer given for it, whether that
 * answer is right or wrong.
 */
public final class SignInServer implements Closeable {

    /** An account's standing: in use, a Google account with no Gmail address, or deleted. */
    public enum State { ACTIVE, NO_GMAIL, DELETED }

    private static final class Account {
        String email;
        String password;
        String firstName;
        String lastName;
        State state;
        String services = "mail,talk,cl";
        /** Wrong passwords since the last sign-in; from the third on, a captcha is asked first. */
        int failures;
    }

    /** What a token stands for: an account and the service it was issued for. */
    private static final class Grant {
        final Account account;
        final String service;

        Grant(Account account, String service) {
            this.account = account;
            this.service = service;
        }
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    // Digit segments (a to g) as x, y, width, height in a 20 x 36 cell, and each digit's segments.
    private static final int[][] SEGMENTS = {{4, 0, 12, 4}, {16, 4, 4, 12}, {16, 20, 4, 12},
            {4, 32, 12, 4}, {0, 20, 4, 12}, {0, 4, 4, 12}, {4, 16, 12, 4}};
    private static final int[] DIGITS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private final HttpServer mServer;
    private final KeyPair mKeys;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Grant> mTokens = new HashMap<>();
    private final Map<String, String> mCaptchas = new HashMap<>();

    public SignInServer() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * The settings that point the app here, as names and values for the settings store: the URL
     * rules and the public key the device encrypts stored passwords with.
     */
    public String[] settings() {
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        return new String[] {
                "url:signin_auth", "https://android.clients.google.com/auth rewrite " + base + "auth",
                "url:signin_setup", "https://android.clients.google.com/setup/ rewrite " + base + "setup/",
                "url:signin_accounts", "https://www.google.com/accounts/ rewrite " + base + "accounts/",
                "gls_public_key", Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded())};
    }

    public synchronized void addAccount(String email, String password, State state) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        account.state = state;
        mAccounts.put(key(email), account);
    }

    /** Whether this server issued the token to the account for the service, e.g. "mail". */
    public synchronized boolean isValidToken(String account, String service, String token) {
        Grant grant = token == null ? null : mTokens.get(token);
        return grant != null && grant.account.email.equalsIgnoreCase(account)
                && grant.service.equals(service);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int charset = type == null ? -1 : type.indexOf("charset=");
        String body = new String(exchange.getRequestBody().readAllBytes(), charset < 0
                ? StandardCharsets.ISO_8859_1 : Charset.forName(type.substring(charset + 8).trim()));
        Reply reply;
        try {
            synchronized (this) {
                if (path.equals("/auth")) {
                    reply = auth(form(body));
                } else if (path.equals("/accounts/Captcha")) {
                    String answer = mCaptchas.get(form(exchange.getRequestURI().getRawQuery()).get("ctoken"));
                    reply = answer == null ? text(404, "") : new Reply(200, "image/png", image(answer));
                } else if (path.startsWith("/setup/")) {
                    JSONObject out = setup(path.substring("/setup/".length()), new JSONObject(body));
                    reply = out == null ? text(404, "")
                            : new Reply(200, "application/json; charset=utf-8",
                                    out.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    reply = text(404, "");
                }
            }
        } catch (JSONException e) {
            reply = text(400, "Error=BadRequest\n");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    /** ClientLogin: the account's tokens for the service, or the reason there are none. */
    private Reply auth(Map<String, String> form) {
        Account account = mAccounts.get(key(form.get("Email")));
        String password = form.get("Passwd");
        if (form.containsKey("EncryptedPasswd")) {
            password = decrypt(form.get("EncryptedPasswd"), form.get("Email"));
        }
        if (account != null && account.failures >= 3
                && !captchaSolved(form.get("logintoken"), form.get("logincaptcha"))) {
            String captcha = newCaptcha();
            return text(403, "Error=CaptchaRequired\nCaptchaToken=" + captcha
                    + "\nCaptchaUrl=Captcha?ctoken=" + captcha + "\n");
        }
        if (account == null || account.state != State.ACTIVE || !account.password.equals(password)) {
            if (account != null) {
                account.failures++;
            }
            return text(403, "Error=BadAuthentication\n");
        }
        account.failures = 0;
        StringBuilder reply = new StringBuilder();
        reply.append("SID=").append(token(account, "SID")).append('\n');
        reply.append("LSID=").append(token(account, "LSID")).append('\n');
        if (form.get("service") != null) {
            reply.append("Auth=").append(token(account, form.get("service"))).append('\n');
        }
        reply.append("services=").append(account.services).append('\n');
        return text(200, reply.toString());
    }

    /** The JSON calls under /setup/; null for a call this server does not know. */
    private JSONObject setup(String call, JSONObject in) throws JSONException {
        String username = in.optString("username", null);
        String password = in.optString("password", null);
        Account account = mAccounts.get(key(username));
        JSONObject out = new JSONObject();
        switch (call) {
            case "login":
                if (username == null || username.indexOf('@') < 1) {
                    return out.put("status", "BAD_USERNAME");
                }
                if (account != null && account.failures >= 3 && !captchaSolved(
                        in.optString("captchaToken", null), in.optString("captchaAnswer", null))) {
                    return captcha(out);
                }
                if (account == null || !account.password.equals(password)) {
                    if (account != null) {
                        account.failures++;
                    }
                    return out.put("status", "LOGIN_FAIL").put("detail", "BadAuthentication");
                }
                account.failures = 0;
                out.put("SID", token(account, "SID")).put("firstName", account.firstName)
                        .put("lastName", account.lastName);
                if (account.state == State.DELETED) {
                    return out.put("status", "DELETED_GMAIL").put("username", account.email);
                }
                if (account.state == State.NO_GMAIL) {
                    return out.put("status", "NO_GMAIL").put("suggestions",
                            suggestions(username, account.firstName, account.lastName));
                }
                return out.put("status", "SUCCESS").put("username", account.email)
                        .put("flags", isGmail(account.email) ? 1 : 2).put("services", account.services);
            case "create":
                String sid = in.optString("SID", null);
                if (sid != null) {
                    // Reactivating a deleted address, or giving a Google account a Gmail address.
                    Grant grant = mTokens.get(sid);
                    if (grant == null || !grant.service.equals("SID")) {
                        return out.put("status", "NOT_LOGGED_IN");
                    }
                    Account owner = grant.account;
                    if (owner.state == State.ACTIVE) {
                        return out.put("status", "ALREADY_HAS_GMAIL");
                    }
                    if (owner.state == State.NO_GMAIL) {
                        if (account != null || usernameProblem(username) != null) {
                            return unavailable(out, username, owner.firstName, owner.lastName);
                        }
                        mAccounts.remove(key(owner.email));
                        owner.email = username;
                        mAccounts.put(key(username), owner);
                    }
                    owner.state = State.ACTIVE;
                    if (password != null) {
                        owner.password = password;
                    }
                    return out.put("status", "SUCCESS");
                }
                if (account != null || usernameProblem(username) != null) {
                    return unavailable(out, username, in.optString("firstName", null),
                            in.optString("lastName", null));
                }
                if (strength(password) == 0) {
                    return out.put("status", "BAD_PASSWORD");
                }
                addAccount(username, password, State.ACTIVE);
                mAccounts.get(key(username)).firstName = in.optString("firstName", null);
                mAccounts.get(key(username)).lastName = in.optString("lastName", null);
                return out.put("status", "SUCCESS");
            case "checkavail":
                if (account != null || usernameProblem(username) != null) {
                    return unavailable(out, username, in.optString("firstName", null),
                            in.optString("lastName", null));
                }
                return out.put("status", "SUCCESS");
            case "ratepw":
                return out.put("status", "SUCCESS").put("strength", strength(password));
            default:
                return null;
        }
    }

    private JSONObject unavailable(JSONObject out, String username, String first, String last)
            throws JSONException {
        String problem = usernameProblem(username);
        return out.put("status", "USERNAME_UNAVAILABLE")
                .put("detail", problem != null ? problem : "ADDRESS_NOT_AVAILABLE")
                .put("suggestions", suggestions(username, first, last));
    }

    /** Why a new Gmail address can't be had, as the setup screens' detail names; null if it can. */
    private static String usernameProblem(String username) {
        int at = username == null ? -1 : username.indexOf('@');
        if (at < 0) {
            return "NO_AT_SIGN";
        }
        String user = username.substring(0, at);
        if (!isGmail(username)) {
            return "NOT_GMAIL_DOMAIN";
        } else if (user.length() < 6) {
            return "TOO_SMALL";
        } else if (user.length() > 30) {
            return "TOO_BIG";
        } else if (!user.matches("[A-Za-z0-9.]+")) {
            return "ILLEGAL_CHARS";
        } else if (user.matches("[0-9]+")) {
            return "NUMBERS_ONLY";
        } else if (user.startsWith(".")) {
            return "SEPARATOR_FIRST";
        } else if (user.endsWith(".")) {
            return "SEPARATOR_LAST";
        }
        return user.contains("..") ? "CONSECUTIVE_SEPARATORS" : null;
    }

    /** Up to three free Gmail addresses from the names, or else from the address asked for. */
    private JSONArray suggestions(String username, String first, String last) {
        String base = first != null && last != null ? first + "." + last
                : username == null ? "user" : username.replaceAll("@.*", "");
        base = base.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
        JSONArray suggestions = new JSONArray();
        for (int n = 0; suggestions.length() < 3 && n < 100; n++) {
            String candidate = base + (n == 0 ? "" : String.valueOf(n)) + "@gmail.com";
            if (usernameProblem(candidate) == null && !mAccounts.containsKey(candidate)) {
                suggestions.put(candidate);
            }
        }
        return suggestions;
    }

    /** 0 (too weak to use) to 4: a point each for 8 and 12 characters, mixed case, digits and others. */
    private static int strength(String password) {
        if (password == null || password.length() < 8) {
            return 0;
        }
        int strength = 1 + (password.length() >= 12 ? 1 : 0);
        strength += password.matches(".*[a-z].*") && password.matches(".*[A-Z].*") ? 1 : 0;
        strength += password.matches(".*[0-9].*") ? 1 : 0;
        strength += password.matches(".*[^A-Za-z0-9].*") ? 1 : 0;
        return Math.min(strength, 4);
    }

    private static boolean isGmail(String email) {
        String lower = email.toLowerCase(Locale.ROOT);
        return lower.endsWith("@gmail.com") || lower.endsWith("@googlemail.com");
    }

    private String token(Account account, String service) {
        String token = random();
        mTokens.put(token, new Grant(account, service));
        return token;
    }

    private String random() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The password inside an EncryptedPasswd, if it was encrypted for this account. */
    private String decrypt(String encrypted, String email) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, mKeys.getPrivate());
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)),
                    StandardCharsets.UTF_8);
            int zero = plain.indexOf('\0');
            return zero >= 0 && plain.substring(0, zero).equalsIgnoreCase(email)
                    ? plain.substring(zero + 1) : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String newCaptcha() {
        String token = random();
        mCaptchas.put(token, String.format(Locale.ROOT, "%05d", mRandom.nextInt(100000)));
        return token;
    }

    private JSONObject captcha(JSONObject out) throws JSONException {
        String token = newCaptcha();
        return out.put("status", "CAPTCHA").put("captchaToken", token).put("captchaMime", "image/png")
                .put("captchaData", Base64.getEncoder().encodeToString(image(mCaptchas.get(token))));
    }

    /** Each captcha answers once. */
    private boolean captchaSolved(String token, String answer) {
        String expected = token == null ? null : mCaptchas.remove(token);
        return expected != null && expected.equals(answer);
    }

    /** The answer's digits drawn as seven-segment figures, black on white, as a PNG. */
    private static byte[] image(String answer) {
        BufferedImage image = new BufferedImage(28 * answer.length() + 8, 52, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < answer.length(); i++) {
            int segments = DIGITS[answer.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((segments & (1 << s)) != 0) {
                    int[] r = SEGMENTS[s];
                    g.fillRect(8 + 28 * i + r[0], 8 + r[1], r[2], r[3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return png.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body == null ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return fields;
    }

    private static String key(String email) {
        return email == null ? null : email.toLowerCase(Locale.ROOT);
    }

    private static Reply text(int code, String body) {
        return new Reply(code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
