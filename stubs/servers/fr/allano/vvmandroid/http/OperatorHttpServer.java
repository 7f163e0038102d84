/*
 * Stand-in for the operator's HTTP services (the real ones cannot be had here): one HTTP server on
 * loopback that serves, from the data it keeps, the update descriptor (/update.xml) and the package
 * it names (/app.apk: by default the application's package as the build signs it), the remote
 * configuration (/config.json), the licence/registration server (/license, which always refuses),
 * the hub catalogue (/hub and /hub-backup) with its icons (/icons/<package>.png, small PNGs it draws)
 * and the application pages it links (/apps/<package>), and the HTML pages the guide, terms and
 * tutorial WebViews load (/pages/<name>). It keeps every request it gets. main() runs it; tests and
 * the start change its data through the setters.
 */
package fr.allano.vvmandroid.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import fr.allano.vvmandroid.start.Host;

public class OperatorHttpServer {

    /** The port of the addresses in the app's string resources (http://127.0.0.1:8380/...). */
    public static final int PORT = 8380;

    /** One application of the hub catalogue. */
    public static class HubApp {
        public final String name, packageName, url, version;
        public final boolean icon;

        /**
         * @param url  the application's page; null gives this server's /apps/<package> page
         * @param icon whether the catalogue gives an icon_url (/icons/<package>.png)
         */
        public HubApp(String name, String packageName, String url, String version, boolean icon) {
            this.name = name;
            this.packageName = packageName;
            this.url = url;
            this.version = version;
            this.icon = icon;
        }
    }

    /** A request as it came: method, path, raw query and User-Agent header. */
    public static class Request {
        public final String method, path, query, userAgent;

        Request(String method, String path, String query, String userAgent) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.userAgent = userAgent;
        }
    }

    private final int port;
    private HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    // Update descriptor: a null field leaves its element out, "" gives an empty element.
    private String version = "1", majorVersion = "1", minorVersion = "0", updateUrl = null;
    private String updateText = "A new version of Visual Voicemail is available.";
    private String updateBody = null;
    private byte[] updatePackage = read(Host.SIGNED_PACKAGE);

    private Boolean skipStats = Boolean.FALSE;

    private final List<HubApp> hubApps = new ArrayList<>();

    private final Map<String, String> pages = new LinkedHashMap<>();

    public OperatorHttpServer(int port) {
        this.port = port;
        hubApps.add(new HubApp("Weather", "com.example.weather", null, "2.1", true));
        hubApps.add(new HubApp("My Account", "com.example.account", null, "3.0", true));
        hubApps.add(new HubApp("Cloud Photos", "com.example.photos", null, "1.4", false));
        setPage("guide.html", "User guide", "Messages arrive in the Messages tab: tap one to listen to it, "
                + "keep it in Saved, and record your greeting from the Greeting tab.");
        setPage("terms.html", "Terms of use", "The visual voicemail service shows the messages of your "
                + "voicemail box on this phone. It uses your data connection.");
        setPage("welcome.html", "Welcome", "Visual Voicemail shows your voicemail messages as a list: "
                + "listen to them in any order.");
        setPage("header.html", "Visual Voicemail", "");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new OperatorHttpServer(port).start();
        System.out.println("Operator HTTP services listening on http://127.0.0.1:" + port + "/");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Sets the descriptor's elements (null: element left out; "": empty element). */
    public synchronized void setUpdate(String version, String majorVersion, String minorVersion, String url, String text) {
        this.version = version;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.updateUrl = url;
        this.updateText = text;
        this.updateBody = null;
    }

    /** Serves this body as the descriptor instead of the one built from the elements (null: built again). */
    public synchronized void setUpdateBody(String body) {
        updateBody = body;
    }

    public synchronized void setUpdatePackage(byte[] content) {
        updatePackage = content.clone();
    }

    public synchronized byte[] getUpdatePackage() {
        return updatePackage.clone();
    }

    /** Sets the remote configuration's skipStats (null leaves the field out). */
    public synchronized void setSkipStats(Boolean skipStats) {
        this.skipStats = skipStats;
    }

    public synchronized void setHubApps(List<HubApp> apps) {
        hubApps.clear();
        hubApps.addAll(apps);
    }

    public synchronized List<HubApp> getHubApps() {
        return new ArrayList<>(hubApps);
    }

    /** Sets a page under /pages/ from its title and text. */
    public synchronized void setPage(String name, String title, String text) {
        pages.put(name, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Waits until a request for that path (or "path?query") has come, or timeoutMillis has passed.
     *
     * @return Returns the first such request, or null after a time-out.
     */
    public synchronized Request awaitRequest(String target, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Request request : requests) {
                if (target.equals(target.contains("?") ? request.path + "?" + request.query : request.path)) {
                    return request;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The icon drawn for a package: a square of a colour taken from its name. */
    public static byte[] icon(String packageName) {
        return png(24, packageName.hashCode() & 0xffffff);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("User-Agent")));
            notifyAll();
        }
        System.out.println("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI());

        if (path.equals("/update.xml")) {
            send(exchange, 200, "text/xml; charset=utf-8", utf8(updateDescriptor()));
        } else if (path.equals("/app.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", getUpdatePackage());
        } else if (path.equals("/config.json")) {
            send(exchange, 200, "application/json", utf8(configuration()));
        } else if (path.equals("/license")) {
            // The registration is never granted: no client is counted as licensed here.
            send(exchange, 403, "text/plain", utf8("REFUSED"));
        } else if (path.equals("/hub") || path.equals("/hub-backup")) {
            send(exchange, 200, "text/xml; charset=utf-8", utf8(hubCatalogue()));
        } else if (path.startsWith("/icons/") && path.endsWith(".png") && findApp(name(path, "/icons/", ".png")) != null) {
            send(exchange, 200, "image/png", icon(name(path, "/icons/", ".png")));
        } else if (path.startsWith("/apps/") && findApp(name(path, "/apps/", "")) != null) {
            HubApp app = findApp(name(path, "/apps/", ""));
            send(exchange, 200, "text/html; charset=utf-8", utf8("<!DOCTYPE html><html><body><h1>" + app.name
                    + "</h1><p>Version " + app.version + "</p></body></html>"));
        } else if (path.startsWith("/pages/") && page(path.substring("/pages/".length())) != null) {
            send(exchange, 200, "text/html; charset=utf-8", utf8(page(path.substring("/pages/".length()))));
        } else {
            send(exchange, 404, "text/plain", utf8("Not found"));
        }
    }

    private synchronized String updateDescriptor() {
        if (updateBody != null) {
            return updateBody;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><update>");
        element(xml, "version", version);
        element(xml, "app_major_ver", majorVersion);
        element(xml, "app_minor_ver", minorVersion);
        element(xml, "url_update", updateUrl == null ? baseUrl() + "/app.apk" : updateUrl);
        element(xml, "text_popup", updateText);
        return xml.append("</update>").toString();
    }

    private synchronized String configuration() {
        return skipStats == null ? "{}" : "{\"skipStats\": " + skipStats + "}";
    }

    /**
     * The catalogue in the strict shape the app reads: no text between the elements, agent first in
     * base, the group's name as its first child, and the next address to ask in server_url.
     */
    private synchronized String hubCatalogue() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><base><agent>");
        element(xml, "server_url", baseUrl() + "/hub");
        xml.append("<applications><group>");
        element(xml, "name", "bytel");
        for (HubApp app : hubApps) {
            xml.append("<application>");
            element(xml, "name", app.name);
            element(xml, "package", app.packageName);
            xml.append("<url><![CDATA[").append(app.url == null ? baseUrl() + "/apps/" + app.packageName : app.url)
                    .append("]]></url>");
            element(xml, "icon_url", app.icon ? baseUrl() + "/icons/" + app.packageName + ".png" : "");
            element(xml, "version", app.version);
            xml.append("</application>");
        }
        return xml.append("</group></applications></agent></base>").toString();
    }

    private synchronized HubApp findApp(String packageName) {
        for (HubApp app : hubApps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private synchronized String page(String name) {
        return pages.get(name);
    }

    private static String name(String path, String prefix, String suffix) {
        return path.substring(prefix.length(), path.length() - suffix.length());
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A square PNG of one colour (8-bit RGB, no interlace). */
    private static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
            for (int y = 0; y < size; y++) {
                deflate.write(0);
                for (int x = 0; x < size; x++) {
                    deflate.write(rgb >> 16);
                    deflate.write(rgb >> 8);
                    deflate.write(rgb);
                }
            }
            deflate.close();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(size);
            ihdr.writeInt(size);
            ihdr.write(new byte[]{8, 2, 0, 0, 0});

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        chunk.writeInt(data.length);
        chunk.write(name);
        chunk.write(data);
        chunk.writeInt((int) crc.getValue());
    }
}
