/*
 * STAND-IN for the live-update SDK's update server (the API host in network/Client.kt), which can't be had here.
 * It publishes the snapshots it finds in a folder, read anew on every request:
 *
 *   <folder>/<appId>/<channel>/<snapshotId>/      the snapshot's web files
 *   <folder>/<appId>/<channel>/<snapshotId>.build the snapshot's build number; the highest is the newest
 *
 * and speaks the protocol that Client.kt and the SDK's models fix:
 *   POST /apps/<appId>/channels/check-device            CheckRequest -> SuccessResponse, or ErrorResponse (404)
 *   GET  /apps/<appId>/snapshots/<snapshotId>/download  the snapshot as a zip, from whichever channel holds it
 *   GET  /snapshots/<appId>/<channel>/<snapshotId>.zip  the snapshot as a zip
 *   GET  /snapshots/<appId>/<channel>/<snapshotId>/live-update-manifest.json, and each file under it
 * Started with an RSA private key (PKCS#8 PEM), it signs every manifest, and a zip carries the manifest at its top.
 *
 * Run: java stubs/UpdateServer.java <folder> <port, 0 for any free one> [key.pem]
 * It binds 127.0.0.1, prints "Listening on http://127.0.0.1:<port>", then one line per request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    static final String MANIFEST = "live-update-manifest.json";
    static Path folder;
    static PrivateKey key;
    static String base;

    public static void main(String[] args) throws Exception {
        folder = Path.of(args[0]).toAbsolutePath();
        if (args.length > 2) {
            String pem = Files.readString(Path.of(args[2])).replaceAll("-----[A-Z ]+-----|\\s", "");
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", UpdateServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Listening on " + base);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/", 5);
        int status;
        try {
            if (parts.length == 5 && parts[1].equals("apps") && parts[4].equals("check-device")) {
                status = check(exchange, parts[2], new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if (parts.length == 5 && parts[1].equals("apps") && parts[3].equals("snapshots") && parts[4].endsWith("/download")) {
                status = download(exchange, folder.resolve(parts[2]), parts[4].replace("/download", ""));
            } else if (parts.length == 5 && parts[1].equals("snapshots")) {
                status = snapshot(exchange, folder.resolve(parts[2]).resolve(parts[3]), parts[4]);
            } else {
                status = send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            status = send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
    }

    /** Answers a CheckRequest with the channel's newest snapshot, or with none when the device has it already. */
    static int check(HttpExchange exchange, String appId, String body) throws IOException {
        Path channel = folder.resolve(appId).resolve(field(body, "channel_name"));
        if (!appId.equals(field(body, "app_id")) || !Files.isDirectory(channel)) {
            return send(exchange, 404, "application/json", ("{\"error\":{\"link\":null,\"message\":\"App " + appId + " has no channel "
                + field(body, "channel_name") + ".\",\"type\":\"NotFound\",\"details\":null,\"event_id\":null},\"meta\":" + meta(404) + "}")
                .getBytes(StandardCharsets.UTF_8));
        }
        String newest = null;
        long newestBuild = -1;
        try (Stream<Path> builds = Files.list(channel)) {
            for (Path build : (Iterable<Path>) builds.filter(p -> p.toString().endsWith(".build"))::iterator) {
                long number = Long.parseLong(Files.readString(build).trim());
                if (number > newestBuild) {
                    newestBuild = number;
                    newest = build.getFileName().toString().replace(".build", "");
                }
            }
        }
        String data;
        if (newest == null || newest.equals(field(body, "snapshot"))) {
            data = "\"url\":null,\"available\":false,\"snapshot\":null,\"build\":null";
        } else {
            String url = base + "/snapshots/" + appId + "/" + channel.getFileName() + "/" + newest
                + ("DIFFERENTIAL".equals(field(body, "strategy")) ? "/" + MANIFEST : ".zip");
            data = "\"url\":\"" + url + "\",\"available\":true,\"snapshot\":\"" + newest + "\",\"build\":\"" + newestBuild + "\"";
        }
        return send(exchange, 200, "application/json", ("{\"data\":{" + data + ",\"partial\":false,\"compatible\":true,"
            + "\"incompatibleUpdateAvailable\":false},\"meta\":" + meta(200) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the zip of the app's snapshot with this id, looked up in each of its channels. */
    static int download(HttpExchange exchange, Path app, String snapshotId) throws Exception {
        if (Files.isDirectory(app)) {
            try (Stream<Path> channels = Files.list(app)) {
                for (Path channel : (Iterable<Path>) channels::iterator) {
                    if (!snapshotId.contains("/") && Files.isDirectory(channel.resolve(snapshotId))) {
                        return snapshot(exchange, channel, snapshotId + ".zip");
                    }
                }
            }
        }
        return send(exchange, 404, "text/plain", new byte[0]);
    }

    /** Serves a snapshot's zip, its manifest, or one of its files. */
    static int snapshot(HttpExchange exchange, Path channel, String rest) throws Exception {
        if (rest.endsWith(".zip") && !rest.contains("/") && Files.isDirectory(channel.resolve(rest.replace(".zip", "")))) {
            return send(exchange, 200, "application/zip", zip(channel.resolve(rest.replace(".zip", ""))));
        }
        Path snapshot = channel.resolve(rest.split("/")[0]).normalize();
        Path file = channel.resolve(rest).normalize();
        if (!snapshot.startsWith(channel) || !file.startsWith(snapshot) || !Files.isDirectory(snapshot)) {
            return send(exchange, 404, "text/plain", new byte[0]);
        }
        if (file.equals(snapshot.resolve(MANIFEST))) {
            return send(exchange, 200, "application/json", manifest(snapshot));
        }
        return Files.isRegularFile(file) ? send(exchange, 200, "application/octet-stream", Files.readAllBytes(file))
            : send(exchange, 404, "text/plain", new byte[0]);
    }

    /** Manifest JSON: the Base64 list of files with their sizes and SHA-256, signed when the server has a key. */
    static byte[] manifest(Path snapshot) throws Exception {
        StringBuilder files = new StringBuilder();
        for (Path file : files(snapshot)) {
            if (Files.isRegularFile(file)) {
                byte[] bytes = Files.readAllBytes(file);
                String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
                files.append(files.length() == 0 ? "" : ",").append("{\"href\":\"").append(href(snapshot, file))
                    .append("\",\"size\":").append(bytes.length).append(",\"integrity\":\"sha256-").append(hash).append("\"}");
            }
        }
        String payload = Base64.getEncoder().encodeToString(("[" + files + "]").getBytes(StandardCharsets.UTF_8));
        String signatures = "";
        if (key != null) {
            String header = Base64.getEncoder().encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8));
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(key);
            signer.update((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            signatures = "\"signatures\":[{\"protected\":\"" + header + "\",\"signature\":\""
                + Base64.getUrlEncoder().encodeToString(signer.sign()) + "\"}],";
        }
        return ("{" + signatures + "\"payload\":\"" + payload + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** The snapshot's files as a zip, each folder's entry before its files, with the manifest at the top when signing. */
    static byte[] zip(Path snapshot) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (key != null) {
                zip.putNextEntry(new ZipEntry(MANIFEST));
                zip.write(manifest(snapshot));
            }
            for (Path file : files(snapshot)) {
                boolean folder = Files.isDirectory(file);
                zip.putNextEntry(new ZipEntry(href(snapshot, file) + (folder ? "/" : "")));
                if (!folder) {
                    zip.write(Files.readAllBytes(file));
                }
            }
        }
        return bytes.toByteArray();
    }

    static List<Path> files(Path snapshot) throws IOException {
        try (Stream<Path> walk = Files.walk(snapshot)) {
            return walk.filter(p -> !p.equals(snapshot)).sorted().toList();
        }
    }

    static String href(Path snapshot, Path file) {
        return snapshot.relativize(file).toString().replace('\\', '/');
    }

    static String meta(int status) {
        return "{\"status\":\"" + status + "\",\"request_id\":null,\"version\":\"stand-in\"}";
    }

    /** A string field of the request's JSON, or null; the CheckRequest's field names are all distinct. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
