/*
 * Stand-in for the MiviZa SNS platform's server (a sign-in service, not part of this project). On
 * this machine it answers the SDK's API at /api (init, login, logout) with {"status":"0","msg",
 * "data"} or another status, and serves the login page (/verification) and the bind page
 * (/lightBoxConnectMail), whose forms post back to the same address; that answer is the JSON the
 * page hands to snsAndroidObj.loginCallBack or bindAccoundCallBack. Users live in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.arnx.jsonic.JSON;

public class SnsServer {
    private static class User {
        String userId;
        String token;
        String loginType;
        String loid;
        String mail;
        String password;
    }

    /** Login types: "4" a guest account, "1" a mail account. */
    private static final String GUEST = "4";
    private static final String MAIL = "1";

    private final HttpServer server;
    private final String clientId;
    private final String gameId;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();

    public SnsServer(int port, String clientId, String gameId) throws IOException {
        this.clientId = clientId;
        this.gameId = gameId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        String type = "application/json";
        try {
            if (path.equals("/api") && post) {
                reply = api(JSON.<Map<String, Object>>decode(body));
            } else if (path.equals("/verification")) {
                reply = post ? loginPage(form(body)) : page("loginCallBack");
            } else if (path.equals("/lightBoxConnectMail")) {
                reply = post ? bindPage(form(body)) : page("bindAccoundCallBack");
            } else {
                reply = status("404", "not found");
            }
            if (!post) {
                type = "text/html; charset=utf-8";
            }
        } catch (Exception e) {
            reply = status("9999", "bad request: " + e.getMessage());
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private String api(Map<String, Object> request) {
        String responseType = text(request.get("response_type"));
        if (responseType.equals("init")) {
            if (!clientId.equals(text(request.get("client_id"))) || !gameId.equals(text(request.get("game_id")))) {
                return status("1001", "unknown client or game");
            }
            String deviceId = text(request.get("device_id"));
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("device_id", deviceId.isEmpty() ? UUID.randomUUID().toString() : deviceId);
            return success(data);
        } else if (responseType.equals("login")) {
            User user = users.get(text(request.get("user_id")));
            if (user == null || !user.token.equals(text(request.get("token")))) {
                return status("2001", "invalid token");
            }
            return success(renew(user));
        } else if (responseType.equals("logout")) {
            return status("0", "logout");
        }
        return status("9999", "unknown request " + responseType);
    }

    /** No mail: a new guest. A known mail signs in with its password; a new mail signs up. */
    private String loginPage(Map<String, String> form) {
        String mail = text(form.get("mail"));
        if (mail.isEmpty()) {
            return success(renew(newUser(GUEST, null, null)));
        }
        for (User user : users.values()) {
            if (mail.equals(user.mail)) {
                return user.password.equals(form.get("password")) ? success(renew(user)) : status("3001", "wrong password");
            }
        }
        return success(renew(newUser(MAIL, mail, text(form.get("password")))));
    }

    /** Binding keeps the user and its LOID and gives it the mail login type. */
    private String bindPage(Map<String, String> form) {
        if (form.containsKey("cancel")) {
            return status("-3", "cancelled");
        }
        User user = users.get(text(form.get("user_id")));
        if (user == null || !user.token.equals(form.get("token"))) {
            return status("2001", "invalid token");
        }
        String mail = text(form.get("mail"));
        if (mail.isEmpty()) {
            return status("3002", "mail required");
        }
        for (User other : users.values()) {
            if (mail.equals(other.mail)) {
                return status("3003", "mail already bound");
            }
        }
        user.mail = mail;
        user.password = text(form.get("password"));
        user.loginType = MAIL;
        return success(renew(user));
    }

    private User newUser(String loginType, String mail, String password) {
        User user = new User();
        user.userId = "sns" + ids.incrementAndGet();
        user.loginType = loginType;
        user.loid = loginType;
        user.mail = mail;
        user.password = password;
        users.put(user.userId, user);
        return user;
    }

    private static Map<String, Object> renew(User user) {
        user.token = UUID.randomUUID().toString();
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("user_id", user.userId);
        data.put("token", user.token);
        data.put("login_type", user.loginType);
        data.put("loid", user.loid);
        data.put("open_id", "open-" + user.userId);
        return data;
    }

    private static String success(Map<String, Object> data) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", "0");
        reply.put("msg", "ok");
        reply.put("data", data);
        return JSON.encode(reply);
    }

    private static String status(String status, String msg) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("status", status);
        reply.put("msg", msg);
        return JSON.encode(reply);
    }

    /** The page's form, with the page's own query, posts back here and hands the answer to the app. */
    private static String page(String callback) {
        return "<!DOCTYPE html><html><body><form id=\"f\">"
                + "<input name=\"mail\" placeholder=\"mail\"><input name=\"password\" type=\"password\">"
                + "<button>OK</button></form><script>"
                + "document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "var p=new URLSearchParams(location.search);new FormData(this).forEach(function(v,k){p.set(k,v)});"
                + "fetch(location.pathname,{method:'POST',body:p}).then(function(r){return r.text()})"
                + ".then(function(t){snsAndroidObj." + callback + "(t)})};</script></body></html>";
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } else if (!pair.isEmpty()) {
                form.put(URLDecoder.decode(pair, "UTF-8"), "");
            }
        }
        return form;
    }

    private static String text(Object value) {
        return (value == null) ? "" : value.toString();
    }
}
