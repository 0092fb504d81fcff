/*
 * Stand-in for the game's API server (a game server, not part of this project). On this machine
 * it answers signup, signin and purchase under /test/, in the envelope {"request":"<json>"} ->
 * {"response":"<json>"}, and keeps its accounts, sessions and granted purchases in memory.
 */
package standin;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.arnx.jsonic.JSON;

public class GameApiServer {
    private static class Account {
        String userName;
        String password;
        String userId;
        boolean signedInBefore;
    }

    private final HttpServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> snsAccounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> sessions = new ConcurrentHashMap<String, Account>();
    private final Set<String> grantedTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lastRequests = new ConcurrentHashMap<String, String>();

    public GameApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/test/", new HttpHandler() {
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

    /** The inner request last received by an API ("signup", "signin" or "purchase"). */
    public String lastRequest(String api) {
        return lastRequests.get(api);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String api = exchange.getRequestURI().getPath().substring("/test/".length());
        int status = 200;
        Map<String, Object> reply;
        try {
            Map<String, Object> envelope = JSON.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String inner = (String) envelope.get("request");
            lastRequests.put(api, inner);
            Map<String, Object> request = JSON.decode(inner);
            if (api.equals("signup")) {
                reply = signUp();
            } else if (api.equals("signin")) {
                reply = signIn(request);
            } else if (api.equals("purchase")) {
                reply = purchase(request);
            } else {
                status = 404;
                reply = Collections.<String, Object>singletonMap("error_message", "no API " + api);
            }
        } catch (Exception e) {
            status = 400;
            reply = Collections.<String, Object>singletonMap("error_message", "bad request: " + e.getMessage());
        }
        byte[] body = JSON.encode(Collections.singletonMap("response", JSON.encode(reply))).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private Account newAccount(String userName, String password) {
        Account account = new Account();
        account.userId = String.valueOf(ids.incrementAndGet());
        account.userName = (userName != null) ? userName : "player" + account.userId;
        account.password = password;
        return account;
    }

    private Map<String, Object> signUp() {
        Account account = newAccount(null, UUID.randomUUID().toString());
        accounts.put(account.userName, account);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("result", "1");
        reply.put("user_name", account.userName);
        reply.put("password", account.password);
        return reply;
    }

    /** A stored account by its password, or an SNS user by its token. */
    private Map<String, Object> signIn(Map<String, Object> request) {
        String userName = text(request.get("user_name"));
        String password = text(request.get("password"));
        Account account;
        if (!password.isEmpty()) {
            account = accounts.get(userName);
            if (account == null || !account.password.equals(password)) {
                return failure("wrong user name or password");
            }
        } else if (!userName.isEmpty() && !text(request.get("token")).isEmpty()) {
            account = snsAccounts.get(userName);
            if (account == null) {
                account = newAccount(userName, "");
                snsAccounts.put(userName, account);
            }
        } else {
            return failure("no credentials");
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("result", "1");
        reply.put("user_name", account.userName);
        reply.put("user_id", account.userId);
        reply.put("session_id", newSession(account));
        reply.put("environment", "test");
        reply.put("first_login", account.signedInBefore ? 0 : 1);
        account.signedInBefore = true;
        return reply;
    }

    /**
     * Grants each purchase token once: status 1 granted, 2 refused for a bad signature, 4 already
     * granted. A bad session gets no session_id.
     */
    private Map<String, Object> purchase(Map<String, Object> request) throws Exception {
        Account account = sessions.remove(text(request.get("session_id")));
        if (account == null || !account.userName.equals(text(request.get("user_name")))) {
            return Collections.<String, Object>singletonMap("error_message", "invalid session");
        }
        String signedData = text(request.get("signed_data"));
        Map<String, Object> receipt = JSON.decode(signedData);
        int status;
        if (!BillingClient.sign(signedData).equals(text(request.get("signature")))) {
            status = 2;
        } else {
            status = grantedTokens.add(text(receipt.get("purchaseToken"))) ? 1 : 4;
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("session_id", newSession(account));
        reply.put("purchase_statuses", Collections.singletonList(Collections.singletonMap(text(receipt.get("productId")), status)));
        if (status == 2) {
            reply.put("error_message", "bad signature");
        } else if (status == 4) {
            reply.put("error_message", "already granted");
        }
        return reply;
    }

    private String newSession(Account account) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, account);
        return sessionId;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("result", "0");
        reply.put("error_message", message);
        return reply;
    }

    private static String text(Object value) {
        return (value == null) ? "" : value.toString();
    }
}
