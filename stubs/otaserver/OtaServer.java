/*
 * Stand-in for the firmware (OTA) server, which this machine lacks. It is a small working HTTP
 * server: it builds the OTA manifest that OtaService reads from the image files under a folder
 * and serves those files.
 *
 * Folder layout: ROOT/<manifest>/<product>/<model>/<version>.img (firmware, type 1) or
 * <version>.lang (language pack, type 2). GET .../<manifest>.json answers
 * {"product":{"name":<product>,"package":[{"name":<model>,"supported_languages":[],
 * "objects":[{"file","url","md5","type","version"}]}]}} for the first product folder; the
 * "url" of each object points back at this server under /files/. Requests without a Basic
 * Authorization header get 401, unknown paths 404.
 *
 * Run: java otaserver.OtaServer ROOT [PORT]; the app reads it when the system property
 * loop.ota_server_url is set to http://127.0.0.1:PORT (see OtaService).
 */
package otaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

public class OtaServer {

    private final File mRoot;
    private final HttpServer mServer;

    public OtaServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Base URL to set as loop.ota_server_url. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                send(ex, 401, "text/plain", "authorization required".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                File f = new File(mRoot, path.substring("/files/".length()));
                if (!f.getCanonicalPath().startsWith(mRoot.getCanonicalPath()) || !f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (path.endsWith(".json")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
                String manifest = buildManifest(new File(mRoot, name), name);
                if (manifest == null) {
                    send(ex, 404, "text/plain", "no such manifest".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String buildManifest(File manifestDir, String name) throws IOException {
        File[] products = manifestDir.listFiles(File::isDirectory);
        if (products == null || products.length == 0) {
            return null;
        }
        Arrays.sort(products);
        File product = products[0];
        StringBuilder sb = new StringBuilder();
        sb.append("{\"product\":{\"name\":").append(quote(product.getName())).append(",\"package\":[");
        File[] models = product.listFiles(File::isDirectory);
        if (models == null) models = new File[0];
        Arrays.sort(models);
        for (int m = 0; m < models.length; m++) {
            if (m > 0) sb.append(',');
            sb.append("{\"name\":").append(quote(models[m].getName()))
                    .append(",\"supported_languages\":[],\"objects\":[");
            File[] files = models[m].listFiles(File::isFile);
            if (files == null) files = new File[0];
            Arrays.sort(files);
            boolean first = true;
            for (File f : files) {
                String fn = f.getName();
                int type = fn.endsWith(".img") ? 1 : fn.endsWith(".lang") ? 2 : 0;
                if (type == 0) continue;
                if (!first) sb.append(',');
                first = false;
                String rel = name + "/" + product.getName() + "/" + models[m].getName() + "/" + fn;
                sb.append("{\"file\":").append(quote(fn))
                        .append(",\"url\":").append(quote(getUrl() + "/files/" + rel))
                        .append(",\"md5\":").append(quote(md5(f)))
                        .append(",\"type\":").append(type)
                        .append(",\"version\":").append(quote(fn.substring(0, fn.lastIndexOf('.'))))
                        .append('}');
            }
            sb.append("]}");
        }
        sb.append("]}}");
        return sb.toString();
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02X", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        OtaServer server = new OtaServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("OTA server at " + server.getUrl());
    }
}
