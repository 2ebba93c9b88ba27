// Stand-in for the app's backend (not the real service): a small local HTTP server for the app, its tests and the start command.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

/**
 * Serves on 127.0.0.1: /api/&lt;op&gt; (the contract's operations, {@link Api}; fields from the query string and an
 * x-www-form-urlencoded body, any method), /upload/&lt;key&gt; (PUT or POST raw bytes, GET them back) and the Toolots
 * OAuth 1.0 stand-in (/oauth/initiate, /oauth/authorize, /oauth/token, /api/rest/me, /customer/account/...).
 * Every start loads a fresh copy of the seed (classpath resource /stubserver/seed.json) into memory.
 */
public final class BackendServer {
    private static final int MAX_BODY = 64 << 20;
    private static final String SESSION_COOKIE = "tsid";
    private static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8",
            HTML = "text/html; charset=utf-8";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api;
    private final Gson json = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> requestTokens = new ConcurrentHashMap<>(), accessTokens = new ConcurrentHashMap<>();
    /** Sign-in session cookie value to account id. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();

    /** An OAuth request or access token; account is the signed-in user bound to it (0: none yet). */
    private static final class Token {
        volatile String token, secret, consumer, callback, verifier;
        volatile long account;
    }

    private BackendServer(int port) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) throw new IOException("Resource /stubserver/seed.json not found");
            api = new Api(new String(readAll(in), StandardCharsets.UTF_8));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    /** Starts a server on 127.0.0.1:port (0: any free port) with fresh seed data. */
    public static BackendServer start(int port) {
        try {
            BackendServer server = new BackendServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18765);
        System.out.println("Backend stand-in listening on http://localhost:" + server.getPort());
    }

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/upload/")) {
                upload(x, path.substring("/upload/".length()));
            } else if (path.equals("/api/rest/me")) {
                me(x);
            } else if (path.startsWith("/api/")) {
                api(x, path.substring("/api/".length()).replaceAll("/+$", ""));
            } else if (path.startsWith("/hotfix/") && path.endsWith(".json")) {
                // the remote app config (HOTFIX_URL + <appname>.json): st_ip is the caller's address as seen here
                send(x, 200, JSON, "{\"st_ip\":\"" + x.getRemoteAddress().getAddress().getHostAddress() + "\"}");
            } else if (path.startsWith("/oauth/")) {
                oauth(x, path.substring("/oauth/".length()));
            } else if (path.startsWith("/customer/account")) {
                account(x, path);
            } else if (path.equals("/")) {
                send(x, 200, HTML, page("Sign-in finished", "<p>You can return to the app.</p>"));
            } else {
                send(x, 404, TEXT, "Not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, JSON, json.toJson(fail(String.valueOf(e))));
        } finally {
            x.close();
        }
    }

    // ---------------------------------------------------------------- API and uploads

    private void api(HttpExchange x, String op) throws IOException {
        Api.Params p = params(x);
        JsonElement reply;
        try {
            Api.Reply r = api.handle(op, p, host(x));
            reply = r == null ? null : r.body;
        } catch (Api.ApiError e) {
            reply = fail(e.getMessage());
        }
        send(x, reply != null ? 200 : 404, JSON, json.toJson(reply != null ? reply : fail("Unknown operation " + op)));
    }

    private void upload(HttpExchange x, String key) throws IOException {
        String method = x.getRequestMethod();
        if (key.isEmpty() || key.contains("..")) {
            send(x, 400, TEXT, "Bad key");
        } else if (method.equals("PUT") || method.equals("POST")) {
            byte[] data = readAll(x.getRequestBody());
            String type = x.getRequestHeaders().getFirst("Content-Type");
            api.putUpload(key, new Models.Upload(data, type == null ? "application/octet-stream" : type));
            send(x, 200, JSON, json.toJson(Api.ok().tap("size", data.length).tap("key", key)
                    .tap("url", "http://" + host(x) + "/upload/" + key).body));
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Models.Upload u = api.getUpload(key);
            if (u == null) send(x, 404, TEXT, "Not found");
            else send(x, 200, u.contentType, u.data);
        } else {
            send(x, 405, TEXT, "Method not allowed");
        }
    }

    // ---------------------------------------------------------------- Toolots OAuth stand-in

    /**
     * The client's signature base string cannot be rebuilt exactly here, so this checks the consumer
     * key, that a signature is present, and its own tokens and verifiers.
     */
    private void oauth(HttpExchange x, String step) throws IOException {
        Map<String, String> auth = authorization(x);
        Api.Params p = params(x);
        if (step.equals("initiate")) {
            String consumer = auth.get("oauth_consumer_key");
            // Beyond the consumer key and the presence of a signature, OAuth 1.0 servers also
            // check oauth_timestamp and oauth_nonce and require oauth_callback on this request;
            // none of these are checked here, and a missing callback is later treated as
            // out-of-band.
            if (!api.isConsumer(consumer) || auth.get("oauth_signature") == null) {
                send(x, 401, TEXT, "oauth_problem=consumer_key_rejected");
                return;
            }
            Token t = token(requestTokens, consumer, auth.get("oauth_callback"), 0);
            // This reply leaves out oauth_callback_confirmed=true, which the OAuth 1.0 protocol
            // requires in the temporary-credentials response.
            send(x, 200, TEXT, "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret);
        } else if (step.equals("authorize")) {
            Token t = requestTokens.get(p.get("oauth_token", ""));
            Long account = session(x);
            if (t == null) {
                send(x, 400, HTML, page("Sign-in failed", "<p>Unknown or expired sign-in request.</p>"));
            } else if (account == null) {
                send(x, 200, HTML, loginForm(t.token, null));
            } else if (p.get("allow") == null) {
                send(x, 200, HTML, page("Allow access", "<p>Let the app use your Toolots account?</p><p><a href=\"/oauth/authorize?oauth_token="
                        + t.token + "&allow=1\">Allow</a></p>"));
            } else {
                t.account = account;
                t.verifier = newToken();
                if (t.callback == null || t.callback.isEmpty() || t.callback.equals("oob")) {
                    send(x, 200, HTML, page("Allowed", "<p>Verifier: " + t.verifier + "</p>"));
                } else {
                    redirect(x, t.callback + (t.callback.contains("?") ? "&" : "?") + "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier);
                }
            }
        } else if (step.equals("token")) {
            Token t = requestTokens.get(auth.getOrDefault("oauth_token", ""));
            if (t == null || t.verifier == null || !t.verifier.equals(auth.get("oauth_verifier")) || !t.consumer.equals(auth.get("oauth_consumer_key"))) {
                send(x, 401, TEXT, "oauth_problem=token_rejected");
                return;
            }
            requestTokens.remove(t.token);
            Token access = token(accessTokens, t.consumer, null, t.account);
            send(x, 200, TEXT, "oauth_token=" + access.token + "&oauth_token_secret=" + access.secret);
        } else {
            send(x, 404, TEXT, "Not found");
        }
    }

    /** GET /api/rest/me with an access token: the customer as {"email","firstname","lastname"}. */
    private void me(HttpExchange x) throws IOException {
        Map<String, String> auth = authorization(x);
        Token t = accessTokens.get(auth.getOrDefault("oauth_token", ""));
        // Under OAuth 1.0 a protected-resource request must be signed with the access token's
        // secret; here only the access token and the consumer key have to match, and no signature,
        // timestamp or nonce is checked.
        boolean ok = t != null && t.consumer.equals(auth.get("oauth_consumer_key"));
        send(x, ok ? 200 : 401, JSON, ok ? json.toJson(api.oauthMe(t.account))
                : "{\"messages\":{\"error\":[{\"code\":401,\"message\":\"oauth_problem=token_rejected\"}]}}");
    }

    /**
     * POST /customer/account/loginPost signs in (binding the pending request token, if sent) and goes
     * on to exactly /customer/account/, where the app reloads the authorize page; if that page is
     * shown instead, it forwards to the pending authorization itself.
     */
    private void account(HttpExchange x, String path) throws IOException {
        Api.Params p = params(x);
        Long account = session(x);
        if (path.startsWith("/customer/account/loginPost")) {
            Models.Account a = api.checkPassword(p.get("email"), p.get("password"));
            if (a == null) {
                send(x, 200, HTML, loginForm(p.get("oauth_token", ""), "Wrong e-mail or password."));
                return;
            }
            Token pending = requestTokens.get(p.get("oauth_token", ""));
            if (pending != null && pending.verifier == null) pending.account = a.ID;
            String sid = newToken();
            sessions.put(sid, a.ID);
            x.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; Path=/; HttpOnly");
            redirect(x, "http://" + host(x) + "/customer/account/");
        } else if (account == null) {
            send(x, 200, HTML, loginForm("", null));
        } else {
            String next = requestTokens.values().stream().filter(t -> t.account == account && t.verifier == null)
                    .map(t -> "<meta http-equiv=\"refresh\" content=\"0;url=/oauth/authorize?oauth_token=" + t.token + "\">").findFirst().orElse("");
            send(x, 200, HTML, page("My account", next + "<p>You are signed in.</p>"));
        }
    }

    private Long session(HttpExchange x) {
        for (String header : x.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE) && sessions.containsKey(kv[1])) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    /** The OAuth header fields ("OAuth k=v, k=v", values URL-decoded), then any query fields not in it. */
    private static Map<String, String> authorization(HttpExchange x) {
        Map<String, String> out = new HashMap<>();
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.trim().regionMatches(true, 0, "OAuth ", 0, 6)) {
            for (String part : header.trim().substring(6).split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) out.put(kv[0].trim(), Api.Params.decode(kv[1].trim().replaceAll("^\"|\"$", "")));
            }
        }
        Api.Params q = Api.Params.ofQuery(x.getRequestURI().getRawQuery());
        q.keys().forEach(k -> out.putIfAbsent(k, q.get(k)));
        return out;
    }

    private static String loginForm(String token, String error) {
        return page("Toolots sign-in", (error == null ? "" : "<p style=\"color:red\">" + error + "</p>")
                + "<form method=\"post\" action=\"/customer/account/loginPost\"><input type=\"hidden\" name=\"oauth_token\" value=\""
                + escape(token) + "\"><p>E-mail <input name=\"email\" type=\"email\"></p><p>Password <input name=\"password\" "
                + "type=\"password\"></p><p><button type=\"submit\">Sign in</button></p></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- plumbing

    private static Api.Params params(HttpExchange x) throws IOException {
        Api.Params p = Api.Params.ofQuery(x.getRequestURI().getRawQuery());
        byte[] body = readAll(x.getRequestBody());
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.length > 0 && (type.equals("null") || type.contains("x-www-form-urlencoded") || type.startsWith("text/plain"))) {
            p.parse(new String(body, StandardCharsets.UTF_8));
        }
        p.parse(p.get("fields")); // event/save may carry a pre-encoded form as one field
        return p;
    }

    private String host(HttpExchange x) {
        String host = x.getRequestHeaders().getFirst("Host");
        return host != null ? host : "localhost:" + getPort();
    }

    private String newToken() { return new BigInteger(128, random).toString(16); }

    private Token token(Map<String, Token> into, String consumer, String callback, long account) {
        Token t = new Token();
        t.token = newToken();
        t.secret = newToken();
        t.consumer = consumer;
        t.callback = callback;
        t.account = account;
        into.put(t.token, t);
        return t;
    }

    private static JsonElement fail(String error) { return new Api.Reply(new JsonObject()).tap("ret", 0).tap("error", error).body; }

    private static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) x.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            if (out.size() + n > MAX_BODY) throw new IOException("Body too large");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
