/*
 * Stand-in for the product's REST API server, which can't be had here: an HTTP server on this
 * machine's loopback address that answers every endpoint the SDK's RestClient calls, with the
 * paths, status codes and JSON shapes the SDK reads. The state and the endpoints' work are in
 * ServerState.
 *
 * Use: RestApiServer server = RestApiServer.start(); ... server.lastCodeFor("+46701234567") ...
 * server.stop(). Alone: java -cp <classes>:<org.json> restserver.RestApiServer [port]
 */
package restserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import restserver.ServerState.Reply;

public class RestApiServer {

    /** The system property the SDK's RestClient.configure reads its base URL from. */
    public static final String URL_PROPERTY = "zalteria.api.url";

    private final HttpServer server;
    private final ExecutorService executor;
    private final ServerState state;
    private final String url;

    private RestApiServer(HttpServer server, ExecutorService executor, ServerState state) {
        this.server = server;
        this.executor = executor;
        this.state = state;
        InetSocketAddress address = server.getAddress();
        this.url = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    /** Starts a server on a free loopback port and points the SDK at it. */
    public static RestApiServer start() throws IOException {
        return start(0);
    }

    public static RestApiServer start(int port) throws IOException {
        ServerState state;
        try {
            state = new ServerState();
        } catch (JSONException e) {
            throw new IOException("Bad /restserver/data.json", e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        final RestApiServer server = new RestApiServer(http, executor, state);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handle(exchange);
            }
        });
        http.setExecutor(executor);
        http.start();
        System.setProperty(URL_PROPERTY, server.url);
        return server;
    }

    /** The base URL, "http://127.0.0.1:<port>/". */
    public String getUrl() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (url.equals(System.getProperty(URL_PROPERTY))) {
            System.clearProperty(URL_PROPERTY);
        }
    }

    /** The last validation code sent to the number (any format), or null: the user's SMS. */
    public String lastCodeFor(String number) {
        return state.lastCodeFor(number);
    }

    /** The push token the user's device last sent at login, or "". */
    public String pushTokenOf(String number) {
        return state.pushTokenOf(number);
    }

    /** Records an unanswered call from fromNumber to the user with toNumber. */
    public void addMissedCall(String toNumber, String fromNumber) {
        state.addMissedCall(toNumber, fromNumber);
    }

    /** Sets the balance of the user with the number, as the server's charge for a call does. */
    public void setBalance(String number, String balance) {
        state.setBalance(number, balance);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = readBody(exchange);
            if (!hasBasicAuth(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = ServerState.error(401, "Invalid basic authentication");
            } else {
                synchronized (state) {
                    reply = route(exchange, body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
                }
            }
        } catch (JSONException e) {
            reply = ServerState.error(400, "Malformed URI/Parameters");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = ServerState.error(500, "Internal server error");
        }
        send(exchange, reply);
    }

    /** "Basic " and base64 (URL-safe as the SDK sends it, or standard) of "user:password". */
    private static boolean hasBasicAuth(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        try {
            String encoded = header.substring(6).trim().replace('-', '+').replace('_', '/');
            byte[] decoded = java.util.Base64.getDecoder().decode(encoded);
            return new String(decoded, "UTF-8").indexOf(':') > 0;
        } catch (IllegalArgumentException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Paths: baseUrl + "v1/rest/" + host + "/...", baseUrl + host + "/v2|v3|v4/...", and
     * baseUrl + "v3/purchase/getexpirationtime"; the host segment may hold any value.
     */
    private Reply route(HttpExchange exchange, JSONObject json) throws JSONException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        // An empty host segment makes the path start with "//", which URI reads as an authority.
        if (uri.getScheme() == null && uri.getAuthority() != null) {
            path = "//" + uri.getAuthority() + path;
        }
        boolean post = "POST".equals(exchange.getRequestMethod());
        String[] seg = path.split("/", -1);
        if ("/v3/purchase/getexpirationtime".equals(path)) {
            return post ? state.expirationTime(json) : notAllowed();
        }
        if (seg.length >= 5 && "v1".equals(seg[1]) && "rest".equals(seg[2])) {
            String host = seg[3];
            String[] p = Arrays.copyOfRange(seg, 4, seg.length);
            if (!post) {
                return notAllowed();
            }
            if (p.length == 3 && "login".equals(p[0])) {
                return state.login(p[1], p[2], json);
            }
            if (p.length == 1 && "user".equals(p[0])) {
                return state.requestValidation(json, host);
            }
            if (p.length == 2 && "validate".equals(p[0])) {
                return state.validate(p[1], json, host);
            }
            if (p.length == 3 && "user".equals(p[0])) {
                if (p[2].isEmpty()) {
                    return state.userInfo(p[1], json);
                } else if ("balance".equals(p[2])) {
                    return state.balance(p[1], json);
                } else if ("products".equals(p[2])) {
                    return state.products(p[1], json);
                }
            }
            if (p.length == 4 && "user".equals(p[0]) && "profile".equals(p[2])) {
                return state.updateProfile(p[1], p[3], json);
            }
            return ServerState.error(404, "Not found");
        }
        String rest = seg.length > 2 ? path.substring(seg[1].length() + 2) : "";
        if ("v3/purchase/getcallpriceperminutetoallcountries".equals(rest)) {
            return post ? state.callPrices(json) : notAllowed();
        } else if ("v2/communication/getmissedcalls".equals(rest)) {
            return post ? state.missedCalls(json, exchange.getRequestHeaders().getFirst("Last-Modified"))
                    : notAllowed();
        } else if ("v4/start".equals(rest)) {
            return post ? state.start(json) : notAllowed();
        } else if ("v4/abs/filterregisteredusers".equals(rest)) {
            return post ? state.filterRegisteredUsers(json) : notAllowed();
        } else if ("v2/abs/syncaddressbook".equals(rest)) {
            return post ? state.syncAddressBook(json) : notAllowed();
        } else if ("v2/signup/getsupportedcountries".equals(rest)) {
            return post ? notAllowed() : state.supportedCountries();
        } else if ("v3/signup/getavailablevvlanguages".equals(rest)) {
            return post ? notAllowed() : state.languages();
        } else if ("v2/signup/identifycountrybyipaddress".equals(rest)) {
            return post ? notAllowed() : state.countryByIp();
        }
        return ServerState.error(404, "Not found");
    }

    private static Reply notAllowed() {
        return ServerState.error(405, "Method not allowed");
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /** The body is gzipped when the request accepts gzip (the SDK's call price request does). */
    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] bytes = reply.body.toString().getBytes("UTF-8");
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/json; charset=utf-8");
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(zipped);
            gzip.write(bytes);
            gzip.close();
            bytes = zipped.toByteArray();
            headers.set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(reply.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs the server alone for a manual try: an optional port (default a free one). */
    public static void main(String[] args) throws IOException {
        RestApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("REST API stand-in listening on " + server.getUrl());
    }
}
