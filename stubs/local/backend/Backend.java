// Replacement of the app's backend, for runs and tests on this machine: an HTTP server on the port of the
// remote.host setting. It takes RemoteClient's POSTs (a pkt field, AES-encrypted JSON with the remote.key
// setting's key), checks their class, answers each method from what it has stored and prints each decoded
// call; it takes image uploads, and serves the pages and plain files of stubs/www.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    static final String HOST = System.getProperty("remote.host", "localhost:18080");
    static final String KEY = System.getProperty("remote.key", "s3app-remote-key");
    static final String CLASS_NAME = "AppRemote";
    static final String PRODUCTS = System.getProperty("backend.products", "premium_monthly,premium_yearly");
    static final Path FILES = Paths.get(System.getProperty("backend.files", "stubs/www"));

    /** Every decoded call, in the order it came. */
    public static final List<JSONObject> calls = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Uploaded files by request path. */
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Set<String> agreed = ConcurrentHashMap.newKeySet();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(HOST.substring(HOST.lastIndexOf(':') + 1))), 0);
        server.createContext("/", Backend::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!ex.getRequestMethod().equals("POST")) {
                Path file = FILES.resolve(path.equals("/") ? "index.html" : path.substring(1) + (path.contains(".") ? "" : ".html")).normalize();
                if (!file.startsWith(FILES) || !Files.isRegularFile(file))
                    send(ex, 404, "not found");
                else
                    send(ex, 200, Files.readString(file));
            } else if (path.equals("/remote")) {
                remote(ex, new String(body, StandardCharsets.UTF_8));
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                byte[] file = filePart(body, ex.getRequestHeaders().getFirst("Content-Type"));
                System.out.println("[backend] upload " + path + ": " + file.length + " bytes, Authorization " + auth);
                if (!tokens.contains(auth)) {
                    send(ex, 401, "unknown token");
                    return;
                }
                uploads.put(path, file);
                send(ex, 200, "OK");
            }
        } catch (Exception e) {
            System.out.println("[backend] bad request: " + e);
            send(ex, 400, "bad request");
        }
    }

    static void remote(HttpExchange ex, String form) throws Exception {
        String pkt = null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("pkt="))
                pkt = URLDecoder.decode(pair.substring(4), "UTF-8");
        }
        JSONObject call = new JSONObject(decrypt(pkt));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        call.put("authorization", auth == null ? "" : auth);
        System.out.println("[backend] " + call);
        if (!CLASS_NAME.equals(call.optString("class"))) {
            send(ex, 400, "unknown class");
            return;
        }
        calls.add(call);
        switch (call.getString("method")) {
            case "isServerOK":
                send(ex, 200, "OK");
                break;
            case "getAccessTKN":
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                ex.getResponseHeaders().set("Authorization", token);
                send(ex, 200, "http://" + HOST + "/");
                break;
            case "getTermAgreement":
                send(ex, 200, agreed.contains(call.optString("token")) ? "Y" : "N");
                break;
            case "setTermAgreement":
                agreed.add(call.optString("token"));
                send(ex, 200, "OK");
                break;
            case "getIAPProductList":
                send(ex, 200, PRODUCTS);
                break;
            default:
                send(ex, 200, "OK");
        }
    }

    static String decrypt(String pkt) throws Exception {
        byte[] data = Base64.getDecoder().decode(pkt);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    // The content of the first part of a multipart/form-data body.
    static byte[] filePart(byte[] body, String contentType) {
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n") + 4;
        int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
        return Arrays.copyOfRange(body, start, end);
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
