/*
 * Stand-in for the app server at https://api.app-server.example (test source only). A JDK
 * HttpsServer on 127.0.0.1:443 serves every endpoint OkHttpUtil calls, plus the images and pages
 * whose addresses it hands out. State lives in memory; every answer is computed from the request
 * and that state. SMS and e-mail codes go to the server's log, which stands in for the phone and
 * the mailbox.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class AppServer {
    static final String HOST = "https://api.app-server.example";
    private static final List<String> LOG = new ArrayList<String>();
    private static final String RUNNING = "appserver.running";
    private static AppServer server = null;
    static Catalogue catalogue;
    static Accounts accounts;

    private final HttpsServer https;

    /**
     * Starts the server once per JVM (later calls return the running one). The key comes from
     * -Dappserver.keystore (default target/tls/server.p12, password changeit), the catalogue from
     * -Dappserver.data (default stubs/server/products.json).
     */
    public static synchronized AppServer start() {
        // Each Robolectric sandbox loads its own copy of this class; the copy that starts last
        // takes the port over from the one recorded in the system properties.
        Object running = System.getProperties().get(RUNNING);
        if (server != null && running == server.https) {
            return server;
        }
        try {
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            System.setProperty("java.awt.headless", "true");
            if (catalogue == null) {
                catalogue = new Catalogue(new File(System.getProperty("appserver.data", "stubs/server/products.json")));
                accounts = new Accounts();
            }
            server = new AppServer();
            System.getProperties().put(RUNNING, server.https);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("app server stand-in did not start: " + e, e);
        }
    }

    /** Forgets users, tokens, captchas, codes, favourites, scores, feedback, checks and the log. */
    public static synchronized void reset() {
        accounts = new Accounts();
        synchronized (LOG) {
            LOG.clear();
        }
    }

    /** The server's log in order: each SMS and e-mail it "sent", each check and feedback. */
    public static List<String> log() {
        synchronized (LOG) {
            return new ArrayList<String>(LOG);
        }
    }

    /** The last code sent to a mobile number or e-mail address, null if none. */
    public static synchronized String lastCode(String address) {
        return accounts.codes.get(address);
    }

    /** The digits of the captcha image handed out last, null if none. */
    public static synchronized String lastCaptcha() {
        return accounts.lastCaptcha;
    }

    /** The next captcha shows these digits instead of random ones (once). */
    public static synchronized void nextCaptcha(String digits) {
        accounts.nextCaptcha = digits;
    }

    static void log(String line) {
        System.out.println("[app server] " + line);
        synchronized (LOG) {
            LOG.add(line);
        }
    }

    private AppServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("appserver.keystore", "target/tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        // Bound where the hosts file sends the app (127.0.0.1 in stubs/server/hosts).
        InetAddress address = InetAddress.getByName("api.app-server.example");
        https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", AppServer::handle);
        // The dispatcher thread inherits daemon status from the thread that starts it.
        Thread starter = new Thread(https::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        log("listening on " + HOST + " (" + address.getHostAddress() + ":443)");
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Req req = new Req(ex, readAll(ex.getRequestBody()));
            if (path.startsWith("/images/") || path.startsWith("/web/")) {
                byte[] file;
                synchronized (AppServer.class) {
                    file = path.startsWith("/web/") ? catalogue.page(path.substring(5))
                            : catalogue.image(path.substring(8), accounts);
                }
                String type = path.startsWith("/web/") ? "text/html;charset=UTF-8" : "image/jpeg";
                send(ex, file == null ? 404 : 200, type, file == null ? new byte[0] : file);
                return;
            }
            JSONObject reply;
            synchronized (AppServer.class) {
                try {
                    reply = route(req);
                } catch (Fail f) {
                    reply = reply(f.status, f.getMessage(), new JSONObject());
                }
            }
            if (reply == null) {
                send(ex, 404, "application/json;charset=UTF-8", reply(404, "no such endpoint: " + path, new JSONObject()).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (req.newToken != null) {
                ex.getResponseHeaders().set("login-token", req.newToken);
            }
            send(ex, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static JSONObject route(Req r) throws Exception {
        Accounts a = accounts;
        switch (r.path) {
            case "/api/common/captcha.do": return a.captcha();
            case "/api/common/send_sms_code.do": return a.sendCode(r, "mobile");
            case "/api/common/send_email_code.do": return a.sendCode(r, "email");
            case "/api/app/platform/get_platform.do": return catalogue.platform(r.get("platformTag"));
            case "/api/app/user/login.do": return a.login(r);
            case "/api/app/user/register_by_username.do": return a.registerByUsername(r);
            case "/api/app/user/register_by_uuid.do": return a.registerByUuid(r);
            case "/api/app/user/register_by_mobile.do": return a.registerByMobile(r);
            case "/api/app/user/register_by_wechat.do": return a.registerByWechat(r);
            case "/api/app/user/register_by_qq.do": return a.registerByQQ(r);
            case "/api/app/user/get_me.do": return reply(0, "", a.user(r).info());
            case "/api/app/user/update_name.do": return a.update(r, "name");
            case "/api/app/user/update_gender.do": return a.update(r, "gender");
            case "/api/app/user/update_username.do": return a.update(r, "username");
            case "/api/app/user/update_password.do": return a.update(r, "password");
            case "/api/app/user/update_avatar.do": return a.updateAvatar(r);
            case "/api/app/user/bind_mobile.do": return a.bindAddress(r, "mobile");
            case "/api/app/user/bind_email.do": return a.bindAddress(r, "email");
            case "/api/app/user/bind_wechat.do": return a.bindWechat(r);
            case "/api/app/user/bind_qq.do": return a.bindQQ(r);
            case "/api/app/user/unbind_mobile.do": return a.unbind(r, "mobile");
            case "/api/app/user/unbind_email.do": return a.unbind(r, "email");
            case "/api/app/user/unbind_wechat.do": return a.unbind(r, "wechat");
            case "/api/app/user/unbind_qq.do": return a.unbind(r, "qq");
            case "/api/app/user/feedback/add_feedback.do": return a.feedback(r);
            case "/api/app/user/score/list_scores.do": return a.listScores(r);
            case "/api/app/user/score/get_score.do": return a.getScore(r);
            case "/api/app/user/favorite/check_favorite.do": return a.favorite(r, catalogue, "check");
            case "/api/app/user/favorite/add_favorite.do": return a.favorite(r, catalogue, "add");
            case "/api/app/user/favorite/delete_favorite.do": return a.favorite(r, catalogue, "delete");
            case "/api/app/product/get_vip.do": return catalogue.vip(a.user(r));
            case "/api/app/product/get_product.do": a.user(r); return catalogue.productInfo(r.get("pcode"));
            case "/api/app/watermark/detect.do": return Detector.detect(r, a, catalogue);
            default: return null;
        }
    }

    /** {"status":..,"message":..,"data":..}; data is always present, as some parsers read it first. */
    static JSONObject reply(int status, String message, Object data) throws Exception {
        return new JSONObject().put("status", status).put("message", message).put("data", data);
    }

    /** An error answer thrown from anywhere in a handler: status 10 = log in again. */
    static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: form fields (url-encoded or multipart form-data), uploaded files and the login-token. */
    static class Req {
        final String path;
        final String token;
        final Map<String, String> form = new HashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Map<String, String> fileNames = new HashMap<String, String>();
        String newToken = null;

        Req(HttpExchange ex, byte[] body) throws Exception {
            path = ex.getRequestURI().getPath();
            token = ex.getRequestHeaders().getFirst("login-token");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null) {
                return;
            }
            if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            } else if (type.startsWith("multipart/form-data")) {
                Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (m.find()) {
                    parseMultipart(body, ("--" + m.group(1)).getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        /** The field's text, trimmed; "" when it was not sent. */
        String get(String name) {
            String v = form.get(name);
            return v == null ? "" : v.trim();
        }

        // Parts as OkHttp's MultipartBody writes them: --boundary CRLF headers CRLF CRLF body CRLF.
        private void parseMultipart(byte[] body, byte[] delimiter) {
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0 && pos + delimiter.length + 2 <= body.length && body[pos + delimiter.length] != '-') {
                int start = pos + delimiter.length + 2;
                int next = indexOf(body, delimiter, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    return;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, fileName);
                } else if (name != null) {
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String head, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
