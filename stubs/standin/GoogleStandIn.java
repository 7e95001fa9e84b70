/*
 * Stand-in for Google's services the app calls, served by DispatchServer on the same port:
 * - the OAuth 2.0 token endpoint named as token_uri in src/main/res/raw/fleetstanddrive
 *   (https://oauth2.googleapis.com/token): checks the service account's signed JWT with the
 *   public key kept in the seed and issues a bearer token;
 * - Drive v3 as the google-api-services-drive client sends it (https://www.googleapis.com):
 *   files.create of folders and of files with content (multipart or resumable upload),
 *   files.get of metadata and of content (alt=media, with Range; also on the /download/ path
 *   the client uses for media);
 * - the route distance between two points (https://maps.googleapis.com/maps/api/distancematrix/json),
 *   computed from the points: the way along a north-south then east-west street grid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleStandIn {
    private String clientEmail;
    private PublicKey publicKey;
    private String rootFolderId;
    public final Map<String, Long> tokens = new HashMap<>();
    public final Map<String, JSONObject> files = new HashMap<>();
    public final Map<String, byte[]> contents = new HashMap<>();
    public final Map<String, JSONObject> uploads = new HashMap<>();
    public final Map<String, byte[]> uploadBytes = new HashMap<>();

    synchronized void reset(JSONObject drive) throws Exception {
        clientEmail = drive.getString("clientEmail");
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(drive.getString("publicKey"))));
        rootFolderId = drive.getString("rootFolderId");
        tokens.clear();
        files.clear();
        contents.clear();
        uploads.clear();
        uploadBytes.clear();
        files.put(rootFolderId, new JSONObject().put("kind", "drive#file").put("id", rootFolderId).put("name", "fleet")
                .put("mimeType", "application/vnd.google-apps.folder").put("parents", new JSONArray()));
    }

    /** Metres along a north-south then east-west grid between two points. */
    public static double gridMetres(double lat1, double lng1, double lat2, double lng2) {
        return metres(lat1, lng1, lat2, lng1) + metres(lat2, lng1, lat2, lng2);
    }

    /** Great-circle metres. */
    public static double metres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    synchronized void handle(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
        String verb = ex.getRequestMethod();
        if (path.equals("/token")) {
            token(ex, DispatchServer.parseQuery(new String(body, StandardCharsets.UTF_8)));
            return;
        }
        if (path.equals("/maps/api/distancematrix/json")) {
            route(ex, q);
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Long until = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (until == null || until < System.currentTimeMillis()) {
            error(ex, 401, "Invalid Credentials");
            return;
        }
        if (verb.equals("POST") && path.equals("/drive/v3/files")) {
            created(ex, q, create(new JSONObject(new String(body, StandardCharsets.UTF_8)), null));
        } else if (verb.equals("POST") && path.equals("/upload/drive/v3/files") && "multipart".equals(q.get("uploadType"))) {
            multipart(ex, q, body);
        } else if (verb.equals("POST") && path.equals("/upload/drive/v3/files") && "resumable".equals(q.get("uploadType"))) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)));
            uploadBytes.put(id, new byte[0]);
            ex.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id
                    + (q.containsKey("fields") ? "&fields=" + q.get("fields") : ""));
            DispatchServer.send(ex, 200, null, new byte[0]);
        } else if (verb.equals("PUT") && path.equals("/upload/drive/v3/files") && uploads.containsKey(q.get("upload_id"))) {
            resumable(ex, q, body);
        } else if (verb.equals("GET") && path.startsWith("/drive/v3/files/")) {
            get(ex, q, path.substring("/drive/v3/files/".length()));
        } else if (verb.equals("GET") && path.startsWith("/download/drive/v3/files/")) {
            get(ex, q, path.substring("/download/drive/v3/files/".length()));
        } else {
            error(ex, 404, "Not found: " + path);
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws Exception {
        String[] jwt = String.valueOf(form.get("assertion")).split("\\.");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || jwt.length != 3) {
            DispatchServer.send(ex, 400, "application/json", new JSONObject().put("error", "unsupported_grant_type").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(publicKey);
        sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
        // Only the signature, the issuer and the expiry are checked, and each failure gets the
        // same description; Google's token endpoint also checks the aud claim and the scope, and
        // it describes each failure separately.
        if (!sig.verify(Base64.getUrlDecoder().decode(jwt[2])) || !clientEmail.equals(claims.optString("iss"))
                || claims.optLong("exp") * 1000 < System.currentTimeMillis()) {
            DispatchServer.send(ex, 400, "application/json", new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "Invalid JWT Signature.").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = "ya29.standin-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + 3600_000L);
        DispatchServer.send(ex, 200, "application/json; charset=utf-8", new JSONObject().put("access_token", token)
                .put("token_type", "Bearer").put("expires_in", 3599).toString().getBytes(StandardCharsets.UTF_8));
    }

    private void route(HttpExchange ex, Map<String, String> q) throws Exception {
        JSONObject reply = new JSONObject();
        try {
            // Only one origin and one destination are read, each as lat,lng. Google accepts
            // several, separated by |, and also place names or addresses, which here end in
            // INVALID_REQUEST.
            String[] from = q.get("origins").split(","), to = q.get("destinations").split(",");
            long m = Math.round(gridMetres(Double.parseDouble(from[0]), Double.parseDouble(from[1]), Double.parseDouble(to[0]), Double.parseDouble(to[1])));
            JSONObject element = new JSONObject().put("status", "OK")
                    .put("distance", new JSONObject().put("value", m).put("text", String.format(java.util.Locale.US, "%.1f km", m / 1000.0)))
                    .put("duration", new JSONObject().put("value", Math.round(m / 8.33)));
            // The reply has no origin_addresses, no destination_addresses and no duration text,
            // all of which Google's Distance Matrix reply carries.
            reply.put("status", "OK").put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element))));
        } catch (RuntimeException e) {
            reply.put("status", "INVALID_REQUEST").put("rows", new JSONArray());
        }
        DispatchServer.send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange ex, int code, String message) throws Exception {
        DispatchServer.send(ex, code, "application/json; charset=UTF-8", new JSONObject().put("error", new JSONObject()
                .put("code", code).put("message", message)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A new file or folder under existing folders; null when a parent is missing. */
    private JSONObject create(JSONObject meta, byte[] content) throws Exception {
        JSONArray parents = meta.optJSONArray("parents");
        if (parents == null) parents = new JSONArray().put(rootFolderId);
        for (int i = 0; i < parents.length(); i++) {
            String parent = parents.getString(i).equals("root") ? rootFolderId : parents.getString(i);
            JSONObject folder = files.get(parent);
            if (folder == null || !"application/vnd.google-apps.folder".equals(folder.getString("mimeType"))) return null;
        }
        String id = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        JSONObject f = new JSONObject().put("kind", "drive#file").put("id", id).put("name", meta.optString("name", "Untitled"))
                .put("mimeType", meta.optString("mimeType", "application/octet-stream")).put("parents", parents);
        files.put(id, f);
        if (content != null) contents.put(id, content);
        f.put("size", String.valueOf(content == null ? 0 : content.length));
        return f;
    }

    private void created(HttpExchange ex, Map<String, String> q, JSONObject f) throws Exception {
        if (f == null) {
            error(ex, 404, "File not found: parent folder.");
            return;
        }
        // With no fields parameter the whole stored record is returned, including parents and
        // size, while Drive v3 returns only kind, id, name and mimeType by default. Here fields is
        // a flat comma list with no nested selectors.
        JSONObject shown = f;
        if (q.get("fields") != null && !q.get("fields").equals("*")) {
            shown = new JSONObject();
            for (String k : q.get("fields").split(",")) if (f.has(k.trim())) shown.put(k.trim(), f.get(k.trim()));
        }
        DispatchServer.send(ex, 200, "application/json; charset=UTF-8", shown.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void multipart(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        List<String> parts = new ArrayList<>();
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0) parts.add(part.substring(start + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()));
        }
        if (parts.size() < 2) {
            error(ex, 400, "Multipart body needs metadata and media");
            return;
        }
        JSONObject meta = new JSONObject(new String(parts.get(0).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        created(ex, q, create(meta, parts.get(1).getBytes(StandardCharsets.ISO_8859_1)));
    }

    private void resumable(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
        String id = q.get("upload_id");
        byte[] had = uploadBytes.get(id);
        byte[] now = Arrays.copyOf(had, had.length + body.length);
        System.arraycopy(body, 0, now, had.length, body.length);
        uploadBytes.put(id, now);
        String range = String.valueOf(ex.getRequestHeaders().getFirst("Content-Range"));
        String total = range.contains("/") ? range.substring(range.indexOf('/') + 1).trim() : String.valueOf(now.length);
        if (!total.equals("*") && Long.parseLong(total) == now.length) {
            JSONObject f = create(uploads.remove(id), now);
            uploadBytes.remove(id);
            created(ex, q, f);
        } else {
            if (now.length > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (now.length - 1));
            DispatchServer.send(ex, 308, null, new byte[0]);
        }
    }

    private void get(HttpExchange ex, Map<String, String> q, String id) throws Exception {
        JSONObject f = files.get(id);
        if (f == null) {
            error(ex, 404, "File not found: " + id + ".");
            return;
        }
        if (!"media".equals(q.get("alt"))) {
            created(ex, q, f);
            return;
        }
        // A file with no stored content, including a folder, downloads as an empty body; Drive
        // refuses alt=media for folders.
        byte[] content = contents.getOrDefault(id, new byte[0]);
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            // Only the bytes=from-to and bytes=from- forms are read; Drive also serves suffix
            // ranges such as bytes=-500.
            String[] se = range.substring(6).split("-", -1);
            int from = Integer.parseInt(se[0]);
            int to = se[1].isEmpty() ? content.length - 1 : (int) Math.min(content.length - 1, Long.parseLong(se[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            DispatchServer.send(ex, 206, f.getString("mimeType"), Arrays.copyOfRange(content, from, to + 1));
        } else {
            DispatchServer.send(ex, 200, f.getString("mimeType"), content);
        }
    }
}
