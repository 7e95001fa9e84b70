/*
 * Stand-in for the taxi company's dispatch server (the app's backend), which can't be had here.
 * One HTTPS server on 127.0.0.1:443 answers for every host the app calls (stubs/hosts points
 * them here): the organisation's service base https://<DomainName>/AppsServices/driver/<Method>,
 * the fixed hosts https://api.*.example/driver/<Method>, and, through GoogleStandIn, Google's
 * Drive v3, OAuth token and route-distance services. State is kept in memory, seeded from
 * stubs/standin/seed.json; every reply is computed from that state.
 * Run by hand (README): java -cp target/classes:<android-all jar> standin.DispatchServer [keystore.jks] [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each HTTPS request by path and Host: Google paths go to GoogleStandIn, driver photo paths
 * to driverPhoto, and service paths become a method name that answer maps to one handler. Query
 * parameters and a JSON body are merged into one JSONObject before the handler sees them. Every
 * handler reads and changes the shared in-memory maps, and answer, reset and driverPhoto all hold
 * the instance lock, so requests on the pool threads change state one at a time. Replies are JSON
 * wrapped by cargo, plain text from finalPayment, or a 404 when a handler gives null.
 */
public class DispatchServer {
    public static final String SEED = "stubs/standin/seed.json";

    private final String keyStorePath;
    private final int port;
    private HttpsServer server;
    private java.util.concurrent.ExecutorService executor;
    public final GoogleStandIn google = new GoogleStandIn();

    // state
    public JSONObject tariff;
    /**
     * Kept in seed order; orgByDomain and orgByVendorCode compare case-insensitively and return
     * the first match.
     */
    public final List<JSONObject> organisations = new ArrayList<>();
    /**
     * Keyed by DriverID in seed order; a repeated DriverID keeps the later row. The stored objects
     * are changed in place by availability, setImage and appVersion.
     */
    public final Map<String, JSONObject> drivers = new LinkedHashMap<>();
    /**
     * LocationId to LocationName; locationList skips bookings whose LocationId has no entry here.
     */
    public final Map<String, String> locations = new LinkedHashMap<>();
    /**
     * A TreeMap, so every list reply comes out in ascending BookingId order.
     */
    public final Map<Integer, JSONObject> bookings = new TreeMap<>();
    /**
     * Booking ids each driver declined (flag 6); isOpenFor hides them from that driver only.
     */
    public final Map<String, Set<Integer>> declined = new HashMap<>();
    /**
     * Points per booking keyed by their Id, so trackKm walks them in Id order and a point sent
     * again with the same Id replaces the earlier one.
     */
    public final Map<Integer, TreeMap<Integer, JSONObject>> tracks = new HashMap<>();
    /**
     * Bookings whose final track upload (SetBookingLocationTrackingComplete) arrived with points;
     * only written here.
     */
    public final Set<Integer> completeTracks = new HashSet<>();
    /**
     * The last location request per driver, with the time it arrived.
     */
    public final Map<String, JSONObject> lastLocations = new HashMap<>();
    public final List<JSONObject> driverLog = new ArrayList<>();
    public final List<JSONObject> errorLog = new ArrayList<>();
    /**
     * Keyed by deviceid at sign-in and by gcmid at registration; both land in this one map, so an
     * equal key overwrites the earlier record.
     */
    public final Map<String, JSONObject> devices = new HashMap<>();

    /**
     * Port 443 with the keystore from the test.tls.keystore property; reset runs at once, so
     * construction throws IllegalStateException when the seed can't be read.
     */
    public DispatchServer() {
        this(System.getProperty("test.tls.keystore"), 443);
    }

    /**
     * Nothing listens until start; the seed is loaded here.
     */
    public DispatchServer(String keyStorePath, int port) {
        this.keyStorePath = keyStorePath;
        this.port = port;
        reset();
    }

    /**
     * The first argument overrides the keystore property and the second the port; start returns
     * once the server runs, and the message is printed after that.
     */
    public static void main(String[] args) throws Exception {
        DispatchServer s = new DispatchServer(args.length > 0 ? args[0] : System.getProperty("test.tls.keystore"),
                args.length > 1 ? Integer.parseInt(args[1]) : 443);
        s.start();
        System.out.println("Dispatch stand-in listening on 127.0.0.1:" + s.port + " (Ctrl-C stops it)");
    }

    /**
     * Resolves cabs.example through the machine's resolver, so the hosts file decides the address;
     * when the name doesn't resolve it binds to loopback instead.
     */
    private static InetAddress bindAddress() {
        try {
            return InetAddress.getByName("cabs.example");
        } catch (java.net.UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * The keystore must be a JKS file whose store and key both use the password changeit; no trust
     * managers are given, so clients are not asked for certificates.
     */
    public void start() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        // The address the hosts file gives the app's hosts (127.0.0.1 in stubs/hosts).
        server = HttpsServer.create(new InetSocketAddress(bindAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        // Four threads take exchanges, but answer is synchronized, so only the plumbing and
        // GoogleStandIn calls can overlap.
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        // The single root context catches every path; handle does all routing.
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * stop(0) does not wait for open exchanges; clearing server makes a second stop do nothing and
     * lets start build a new server and pool.
     */
    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    /** Back to the seed state. */
    public synchronized void reset() {
        // Each final collection is cleared and refilled, not replaced, so anything holding a
        // reference sees the new seed state.
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed", SEED))), StandardCharsets.UTF_8));
            tariff = seed.getJSONObject("tariff");
            organisations.clear();
            JSONArray orgs = seed.getJSONArray("organisations");
            for (int i = 0; i < orgs.length(); i++) organisations.add(orgs.getJSONObject(i));
            drivers.clear();
            JSONArray ds = seed.getJSONArray("drivers");
            for (int i = 0; i < ds.length(); i++) drivers.put(ds.getJSONObject(i).getString("DriverID"), ds.getJSONObject(i));
            locations.clear();
            JSONArray ls = seed.getJSONArray("locations");
            for (int i = 0; i < ls.length(); i++) locations.put(ls.getJSONObject(i).getString("LocationId"), ls.getJSONObject(i).getString("LocationName"));
            bookings.clear();
            JSONObject defaults = seed.getJSONObject("bookingDefaults");
            JSONArray bs = seed.getJSONArray("bookings");
            for (int i = 0; i < bs.length(); i++) {
                // Each booking starts from its own copy of bookingDefaults, made by a toString
                // round trip so no two bookings share nested objects; keys in the seed row then
                // override. Defaults {Status:0, Offer:false} with row {BookingId:7, Status:1} give
                // {Status:1, Offer:false, BookingId:7}.
                JSONObject b = new JSONObject(defaults.toString());
                JSONObject given = bs.getJSONObject(i);
                for (String k : keys(given)) b.put(k, given.get(k));
                bookings.put(b.getInt("BookingId"), b);
            }
            declined.clear();
            tracks.clear();
            completeTracks.clear();
            lastLocations.clear();
            driverLog.clear();
            errorLog.clear();
            devices.clear();
            google.reset(seed.getJSONObject("drive"));
        } catch (Exception e) {
            // Any missing seed key or bad JSON ends here; the cause keeps the detail.
            throw new IllegalStateException("cannot read " + SEED, e);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) {
        // One request per connection: a kept-alive connection the server's idle timer closes
        // while a client reuses it for a POST (which is not retried) would lose that request.
        ex.getResponseHeaders().set("Connection", "close");
        try {
            // getPath returns the decoded path, without the query.
            String path = ex.getRequestURI().getPath();
            // Only Content-Encoding decides whether the body is unzipped; the body is read in full
            // before routing, so GoogleStandIn gets the bytes, not the stream.
            boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = readAll(gzip ? new java.util.zip.GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            // Google paths are matched before the Host header is looked at, so any host reaches
            // GoogleStandIn.
            if (path.startsWith("/token") || path.startsWith("/drive/") || path.startsWith("/upload/drive/") || path.startsWith("/download/drive/") || path.startsWith("/maps/")) {
                google.handle(ex, path, q, body);
                return;
            }
            if (path.startsWith("/AppsServices/images/")) {
                byte[] photo = driverPhoto(path);
                send(ex, photo == null ? 404 : 200, "image/png", photo == null ? new byte[0] : photo);
                return;
            }
            String method = null;
            // A missing Host header becomes the text "null", which matches no organisation and
            // does not start with "api.", so the request ends in 404. A port suffix is cut off:
            // "<DomainName>:443" becomes "<DomainName>".
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            // The organisation path only counts when the host is a seeded DomainName; the fixed
            // path takes any host beginning with "api.".
            if (path.startsWith("/AppsServices/driver/") && orgByDomain(host) != null) {
                method = path.substring("/AppsServices/driver/".length());
            } else if (path.startsWith("/driver/") && host.startsWith("api.")) {
                method = path.substring("/driver/".length());
            }
            JSONObject p = new JSONObject();
            // Query parameters go in first, so a JSON body key of the same name overwrites them.
            for (Map.Entry<String, String> e : q.entrySet()) p.put(e.getKey(), e.getValue());
            String text = new String(body, StandardCharsets.UTF_8).trim();
            // Only a body that starts with "{" is read as parameters; form-encoded or empty bodies
            // add nothing.
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (String k : keys(json)) p.put(k, json.get(k));
            }
            // A null reply covers both an unknown method and a handler that refuses, such as
            // finalPayment, and both give 404.
            Object reply = method == null ? null : answer(method, p);
            if (reply == null) {
                send(ex, 404, "text/plain", ("No such service: " + host + path).getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof String) {
                send(ex, 200, "text/plain; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The inner catch covers the case where headers were already sent, so the 500 itself
            // can't be written.
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body, so an empty reply sends headers
        // only; otherwise the exact length is declared.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        // Closing the response stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        // No query gives an empty map; an empty query string still gives one entry with an empty
        // key and value.
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            // The split is at the first "=" only: "a=1&b&c=x=y" gives a="1", b="" and c="x=y"; a
            // repeated key keeps its last value.
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                // A pair URLDecoder rejects, such as one with a bad percent escape, is kept
                // undecoded.
                m.put(k, v);
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- the services

    synchronized Object answer(String method, JSONObject p) throws Exception {
        // Method names are matched exactly and case-sensitively; anything unlisted returns null
        // and so a 404. SetOnlineBookingTracking is the call that closes a trip.
        switch (method) {
            case "DriverCodeValidate": return driverCodeValidate(p);
            case "SetDeviceRegistration": return deviceRegistration(p);
            case "GetDriverVerification": return driverVerification(p);
            case "GetDriverBookingList": return bookingList(p);
            case "SetDriverAvailablity": return availability(p);
            case "SetOnlineBookingTracking": return closeBooking(p);
            case "BroadCastBookingByDriver": return broadcastOffer(p);
            case "GetDriverBookingAccept": return acceptOrDecline(p);
            case "GetDriverLocationListDispatch": return locationList(p);
            case "GetDriverBookingListByLocationDispatch": return bookingsByLocation(p);
            case "SetDriverCurrentLocationPost": return driverLocation(p);
            case "BroadcastLog": return broadcastLog(p);
            case "BroadcastLogError": return broadcastLogError(p);
            case "DriverCancelBooking": return cancelBooking(p);
            case "ResendOtpCode": return resendOtp(p);
            case "GetBookingDropAddress": return dropAddress(p);
            case "GetImagesBooking": return imagesOfBooking(p);
            case "SetImagesBooking": return setImage(p);
            case "SetFinalPayment": return finalPayment(p);
            case "SetAppVersion": return appVersion(p);
            case "SetBookingLocationTracking": return track(p, false);
            case "SetBookingLocationTrackingComplete": return track(p, true);
            default: return null;
        }
    }

    static List<String> keys(JSONObject o) {
        List<String> l = new ArrayList<>();
        // Copies the keys into a list, so callers can put into another object while looping.
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) l.add(it.next());
        return l;
    }

    static JSONObject cargo(JSONObject... rows) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) a.put(r);
        // Every service reply, errors included, is an object with a Cargo array of rows.
        return new JSONObject().put("Cargo", a);
    }

    static JSONObject cargo(List<JSONObject> rows) throws Exception {
        return cargo(rows.toArray(new JSONObject[0]));
    }

    static JSONObject status(String status, String message) throws Exception {
        return new JSONObject().put("Status", status).put("Message", message);
    }

    JSONObject orgByDomain(String domain) throws Exception {
        for (JSONObject o : organisations) if (o.getString("DomainName").equalsIgnoreCase(domain)) return o;
        return null;
    }

    JSONObject orgByVendorCode(String code) throws Exception {
        // The vendor code is trimmed before the case-insensitive compare; optString never gives
        // null, so a missing code only matches an empty VendorCode.
        for (JSONObject o : organisations) if (o.getString("VendorCode").equalsIgnoreCase(code.trim())) return o;
        return null;
    }

    JSONObject booking(JSONObject p, String key) throws Exception {
        try {
            // A missing key reads as 0, so it finds a booking only if the seed holds BookingId 0;
            // a non-numeric value gives null.
            return bookings.get(Integer.parseInt(p.optString(key, "0").trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean isDrivers(JSONObject b, String driverId) throws Exception {
        // Null-safe, so callers use one !isDrivers test for both an unknown booking and another
        // driver's booking.
        return b != null && b.getString("DriverId").equals(driverId);
    }

    boolean isOpenFor(JSONObject b, String driverId) throws Exception {
        Set<Integer> no = declined.get(driverId);
        // Open means Status 0, unassigned, and not declined by this driver; b must not be null.
        return b.getInt("Status") == 0 && (no == null || !no.contains(b.getInt("BookingId")));
    }

    static String money(double v) {
        // Locale.US keeps the decimal point a dot whatever the machine's locale.
        return String.format(Locale.US, "%.2f", v);
    }

    static double num(JSONObject o, String key) {
        try {
            // A missing key reads as 0 and text that isn't a number gives 0; numeric JSON values
            // work too, as optString gives their text.
            return Double.parseDouble(o.optString(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // -- sign-in (DriverInfoDAO)

    JSONObject driverCodeValidate(JSONObject p) throws Exception {
        // The vendor code arrives under the parameter named drivercode here, but vendorcode in the
        // other calls.
        JSONObject org = orgByVendorCode(p.optString("drivercode"));
        if (org == null) return cargo(new JSONObject().put("Status", "0").put("StatusMessage", "Invalid vendor code"));
        // The device record is stored before the reply; a second sign-in with the same deviceid
        // replaces it.
        devices.put(p.optString("deviceid"), new JSONObject().put("OrgId", org.getInt("OrgId")).put("FcmId", p.optString("fcmid")));
        // OrgId goes out as a string, as in deviceRegistration.
        return cargo(new JSONObject().put("Status", "1").put("StatusMessage", "Vendor code accepted")
                .put("OrgId", String.valueOf(org.getInt("OrgId"))).put("DomainName", org.getString("DomainName"))
                .put("SenderId", org.getString("SenderId")));
    }

    JSONObject deviceRegistration(JSONObject p) throws Exception {
        JSONObject org = orgByVendorCode(p.optString("vendorcode"));
        if (org == null) return cargo(new JSONObject().put("Status", "0").put("StatusMessage", "Invalid vendor code"));
        // Stored under gcmid in the same map sign-in uses.
        devices.put(p.optString("gcmid"), new JSONObject().put("OrgId", org.getInt("OrgId")).put("Manufacturer", p.optString("manufacturer"))
                .put("Model", p.optString("model")).put("DeviceVersion", p.optString("deviceversion")));
        return cargo(new JSONObject().put("Status", "1").put("StatusMessage", "Device registered")
                .put("OrgId", String.valueOf(org.getInt("OrgId"))).put("DomainName", org.getString("DomainName"))
                .put("SenderId", org.getString("SenderId")));
    }

    /** The photo at a driver's DriverImages address: a plain placeholder, one solid colour. */
    synchronized byte[] driverPhoto(String path) throws Exception {
        // DriverImages holds the full address, so the request path is matched as its suffix; the
        // 64 by 64 PNG is drawn fresh each time, and no match gives null, which handle turns into
        // 404.
        for (JSONObject d : drivers.values()) {
            if (d.getString("DriverImages").endsWith(path)) {
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new java.awt.Color(0x3F51B5));
                g.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    JSONObject driverVerification(JSONObject p) throws Exception {
        // The driver must belong to the organisation of the vendor code and have the trimmed
        // verification code; the first such driver in seed order wins, and an unknown vendor code
        // matches nobody.
        JSONObject org = orgByVendorCode(p.optString("vendorcode"));
        for (JSONObject d : drivers.values()) {
            if (org != null && d.getInt("OrgId") == org.getInt("OrgId") && d.getString("VerificationCode").equals(p.optString("verificationcode").trim())) {
                JSONObject r = status("1", "Welcome " + d.getString("Name"));
                // getString throws for any of these keys the seed driver lacks, which ends as a
                // 500.
                for (String k : new String[]{"DriverID", "Name", "Address", "AlternateMobileNo", "MobileNo", "IMNo", "PanNo", "DLNo", "DLExpiryDate", "DriverImages", "VehicleName", "VehicleNo"}) {
                    r.put(k, d.getString(k));
                }
                return cargo(r);
            }
        }
        return cargo(status("0", "Invalid verification code"));
    }

    // -- the driver's bookings

    JSONObject bookingRow(JSONObject b) throws Exception {
        // Works on a copy, so the conversions below never touch the stored booking.
        JSONObject r = new JSONObject(b.toString());
        r.put("BookingId", String.valueOf(b.getInt("BookingId")));
        r.put("Status", String.valueOf(b.getInt("Status")));
        // viaRoute is sent as JSON text inside a string, not as an array.
        r.put("viaRoute", b.getJSONArray("viaRoute").toString());
        r.put("PickupLocationText", b.getString("PickupLandmark"));
        r.put("DropLocationText", b.getString("DropLandmark"));
        double km = b.optDouble("EstimatedKm", 0);
        // Estimated fare is BaseFare plus ExtraKmRate for each km over BaseKm: with BaseFare 500,
        // BaseKm 10, ExtraKmRate 12 and EstimatedKm 25, it is 500 + 15 × 12 = 680.00.
        r.put("EstimatedFare", money(tariff.getDouble("BaseFare") + Math.max(0, km - tariff.getDouble("BaseKm")) * tariff.getDouble("ExtraKmRate")));
        r.remove("EstimatedKm");
        r.remove("Offer");
        return r;
    }

    JSONObject bookingList(JSONObject p) throws Exception {
        String driver = p.optString("drivercode");
        // idone picks the booking status to list; 0, missing or non-numeric means 1, assigned.
        int wanted = (int) num(p, "idone");
        if (wanted == 0) wanted = 1;
        int only = (int) num(p, "bookingid");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : bookings.values()) {
            if (isDrivers(b, driver) && b.getInt("Status") == wanted && (only == 0 || b.getInt("BookingId") == only)) {
                // RowNumber counts only the matching rows, from 1.
                rows.add(bookingRow(b).put("RowNumber", String.valueOf(rows.size() + 1)));
            }
        }
        // No match gives a single status row with Status "0" instead of an empty Cargo.
        return rows.isEmpty() ? cargo(status("0", "No bookings found")) : cargo(rows);
    }

    JSONObject availability(JSONObject p) throws Exception {
        JSONObject d = drivers.get(p.optString("driverid"));
        if (d == null) return cargo(status("0", "Unknown driver"));
        // Only flag "2" stores the new status; any other flag just reads back the stored one.
        if ("2".equals(p.optString("flag"))) d.put("AvailableStatus", p.optString("status"));
        return cargo(status("1", "Availability saved").put("AvailableStatus", d.getString("AvailableStatus")));
    }

    // -- closing a trip: the fare from the tariff and the meters sent

    JSONObject closeBooking(JSONObject p) throws Exception {
        JSONObject b = booking(p, "BookingId");
        String driver = p.optString("DriverId");
        // Covers both an unknown booking and one assigned to another driver.
        if (!isDrivers(b, driver)) return cargo(status("0", "Booking not found"));
        // A cancelled booking answers with Status "-1" and its track is not stored.
        if (b.getInt("Status") == -1) return cargo(status("-1", "Booking " + b.getString("PNR") + " was cancelled"));
        // The track is stored on every close, repeats included.
        storeTrack(b.getInt("BookingId"), p.optString("Track", "[]"));
        // The fare is worked out once: the first close stores it and sets Status 8, closed, and
        // later closes return the stored fare whatever meter values they carry.
        if (b.getInt("Status") != 8 || !b.has("Fare")) {
            b.put("Fare", fare(b, p));
            b.put("Status", 8);
        }
        JSONObject r = new JSONObject(b.getJSONObject("Fare").toString());
        TreeMap<Integer, JSONObject> t = tracks.get(b.getInt("BookingId"));
        // Min and max point Ids cover every point held for the booking, not just this upload; none
        // held gives "0".
        r.put("MinRecords", t == null || t.isEmpty() ? "0" : String.valueOf(t.firstKey()));
        r.put("MaxRecords", t == null || t.isEmpty() ? "0" : String.valueOf(t.lastKey()));
        // Distance comes from the stored track, not from the meter readings the fare uses.
        r.put("Distance", money(trackKm(b.getInt("BookingId"))));
        JSONObject d = drivers.get(driver);
        r.put("GoogleDriverFolderId", d.optString("GoogleDriverFolderId"));
        r.put("GoogleBookingFolderId", b.optString("GoogleBookingFolderId"));
        r.put("GoogleSignatureId", b.optString("GoogleSignatureId"));
        return cargo(r);
    }

    JSONObject fare(JSONObject b, JSONObject p) throws Exception {
        JSONObject t = tariff;
        // TotalKm wins; otherwise EndKm minus StartKm, never below 0: StartKm 1200 and EndKm 1235
        // give 35.
        double km = num(p, "TotalKm");
        if (km <= 0) km = Math.max(0, num(p, "EndKm") - num(p, "StartKm"));
        double hours = 0;
        int days = 1;
        try {
            // Both times must parse as dd/MM/yyyy HH:mm:ss or the catch below leaves hours 0 and
            // days 1.
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            java.util.Date start = f.parse(p.optString("StartDateTime")), end = f.parse(p.optString("EndDateTime"));
            hours = Math.max(0, (end.getTime() - start.getTime()) / 3600000.0);
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Days are calendar days counted inclusively in the machine's time zone: 01/03 23:00
            // to 02/03 01:00 is 2 hours but 2 days.
            days = (int) ((day.parse(day.format(end)).getTime() - day.parse(day.format(start)).getTime()) / 86400000L) + 1;
        } catch (Exception e) {
            // no journey times: the trip is priced on distance alone
        }
        double extraKm = Math.max(0, km - t.getDouble("BaseKm"));
        double kmFare = extraKm * t.getDouble("ExtraKmRate");
        // Extra hours round up, and the 1e-9 keeps an exact whole number from rounding up once
        // more: 6.5 hours with BaseHours 4 gives ceil(2.5) = 3, and 5.0 hours gives 1.
        long extraHour = (long) Math.ceil(Math.max(0, hours - t.getDouble("BaseHours")) - 1e-9);
        double hrsFare = extraHour * t.getDouble("ExtraHourRate");
        double nightKm = num(p, "NightEndKm");
        double nightSec = num(p, "NightWaitingTimeSec") + num(p, "NightRidingTimeSec");
        // Night charge applies only when the booking allows it and some night km or night seconds
        // were sent; night seconds only switch it on, and the price is NightCharge plus
        // NightKmRate per night km.
        double night = "1".equals(b.getString("IsNightTariffAvailable")) && (nightKm > 0 || nightSec > 0)
                ? t.getDouble("NightCharge") + nightKm * t.getDouble("NightKmRate") : 0;
        // Driver allowance is per calendar day and only for book types whose name contains
        // "outstation", in any case.
        double ta = b.getString("BookTypeName").toLowerCase(Locale.US).contains("outstation") ? days * t.getDouble("DriverTAPerDay") : 0;
        long waitingSec = (long) (num(p, "WaitingTimeSec") + num(p, "NightWaitingTimeSec"));
        // Day and night waiting seconds are added, rounded up to minutes, then the booking's
        // GracePeriod minutes come off, never below 0: 610 s is 11 minutes, and with grace 5, 6
        // are charged.
        long chargedWaitMin = Math.max(0, (long) Math.ceil(waitingSec / 60.0) - (long) num(b, "GracePeriod"));
        double waiting = chargedWaitMin * t.getDouble("WaitingRatePerMinute");
        long ridingSec = (long) (num(p, "RidingTimeSec") + num(p, "NightRidingTimeSec"));
        // Riding time also rounds up to whole minutes, with no grace period.
        double riding = Math.ceil(ridingSec / 60.0) * t.getDouble("RidingRatePerMinute");
        double base = t.getDouble("BaseFare");
        double subtotal = base + kmFare + hrsFare + night + ta + waiting + riding;
        // Service charge and discount are both percentages of the same subtotal.
        double service = subtotal * t.getDouble("ServiceChargePercent") / 100;
        double discount = subtotal * t.getDouble("DiscountPercent") / 100;
        double taxable = subtotal + service - discount;
        double cgst = taxable * t.getDouble("CGSTPercent") / 100, sgst = taxable * t.getDouble("SGSTPercent") / 100;
        double state = num(p, "State"), park = num(p, "Park"), toll = num(p, "Toll"), refresh = num(p, "Refresh");
        // The taxed part is rounded to two decimals first, then state tax, parking, toll and
        // refreshment are added untaxed: taxable 1000 with CGST and SGST at 2.5% each gives
        // 1050.00, and a toll of 100 makes 1150.
        double net = Double.parseDouble(money(taxable + cgst + sgst)) + state + park + toll + refresh;
        // Meter values and Amount are kept on the booking; imagesOfBooking reads totalkm and
        // finalPayment reads Amount.
        b.put("startkm", p.optString("StartKm")).put("endkm", p.optString("EndKm")).put("totalkm", money(km))
                .put("toll", money(toll)).put("state", money(state)).put("parking", money(park)).put("refresh", money(refresh))
                .put("startdate", p.optString("StartDateTime")).put("enddate", p.optString("EndDateTime")).put("Amount", money(net));
        // The tax headers show the tariff percentages as stored; the IGST header is fixed at 0%.
        return status("1", "Booking " + b.getString("PNR") + " closed").put("PayStatus", b.getString("PayStatus"))
                .put("TotalKm", money(km)).put("TotalHours", money(hours))
                .put("BaseFare", money(base)).put("ExtraKm", money(extraKm)).put("KmFare", money(kmFare))
                .put("ExtraHour", String.valueOf(extraHour)).put("HrsFare", money(hrsFare))
                .put("NightChargesFare", money(night)).put("MDriverTAPerDayFare", money(ta))
                .put("WaitingSecondCount", String.valueOf(waitingSec)).put("WaitingAmount", money(waiting))
                .put("RidingSecondCount", String.valueOf(ridingSec)).put("RidingAmount", money(riding))
                .put("StateTax", money(state)).put("Parking", money(park)).put("TollTax", money(toll)).put("RefreshAmount", money(refresh))
                .put("ServiceChargesAmount", money(service)).put("DiscountAmount", money(discount))
                .put("CGST", money(cgst)).put("SGST", money(sgst))
                .put("ServiceTaxHeader", "CGST (" + t.get("CGSTPercent") + "%)")
                .put("EducationTaxHeader", "SGST (" + t.get("SGSTPercent") + "%)")
                .put("SheTaxHeader", "IGST (0%)")
                .put("NetTotalAmount", money(net));
    }

    // -- the trip track

    int[] storeTrack(int bookingId, String trackText) throws Exception {
        // An empty string counts as no points.
        JSONArray points = new JSONArray(trackText.isEmpty() ? "[]" : trackText);
        TreeMap<Integer, JSONObject> t = tracks.computeIfAbsent(bookingId, k -> new TreeMap<>());
        int min = Integer.MAX_VALUE, max = 0;
        for (int i = 0; i < points.length(); i++) {
            JSONObject pt = points.getJSONObject(i);
            int id = Integer.parseInt(pt.getString("Id"));
            // Points merge into those already held; an Id seen before is replaced.
            t.put(id, pt);
            min = Math.min(min, id);
            max = Math.max(max, id);
        }
        // The range covers only this batch; an empty batch gives null.
        return points.length() == 0 ? null : new int[]{min, max};
    }

    double trackKm(int bookingId) throws Exception {
        double m = 0;
        JSONObject prev = null;
        TreeMap<Integer, JSONObject> t = tracks.get(bookingId);
        if (t != null) {
            for (JSONObject pt : t.values()) {
                // Adds the GoogleStandIn.metres result between each pair of neighbouring points in
                // Id order; no track or a single point gives 0 km.
                if (prev != null) m += GoogleStandIn.metres(num(prev, "Lat"), num(prev, "Lng"), num(pt, "Lat"), num(pt, "Lng"));
                prev = pt;
            }
        }
        return m / 1000;
    }

    JSONObject track(JSONObject p, boolean complete) throws Exception {
        JSONObject b = booking(p, "BookingId");
        if (!isDrivers(b, p.optString("DriverId"))) return cargo(status("0", "Booking not found"));
        int[] range = storeTrack(b.getInt("BookingId"), p.optString("Track", "[]"));
        // An empty batch is refused even when points are already held, and then the complete flag
        // is not set.
        if (range == null) return cargo(status("0", "No track points"));
        if (complete) completeTracks.add(b.getInt("BookingId"));
        // The count is all points held, but the min and max Ids are this batch's, unlike
        // closeBooking, which reports over all points.
        return cargo(status("1", tracks.get(b.getInt("BookingId")).size() + " track points held")
                .put("MinRecords", String.valueOf(range[0])).put("MaxRecords", String.valueOf(range[1]))
                .put("Distance", money(trackKm(b.getInt("BookingId")))));
    }

    // -- dispatch: open bookings, offers, accept and decline

    JSONObject dispatchRow(JSONObject b, String... keys) throws Exception {
        // Built from bookingRow so fares and ids match the other lists; only the named keys are
        // copied, and a key the row lacks throws, ending in 500.
        JSONObject all = bookingRow(b), r = new JSONObject().put("Status", "1");
        for (String k : keys) r.put(k, all.get(k));
        return r;
    }

    /**
     * The full row for an offered booking, also used by bookingsByLocation for flag 3.
     */
    static final String[] OFFER_KEYS = {"ShowFare", "EstimatedFare", "PNR", "BookingId", "BookTypeName", "PickDate", "PickUpTime",
            "PickupLocationText", "Name", "PickupAdd", "DropLocationText", "DropAdd", "Instructions", "VehicleName", "viaRoute"};

    JSONObject broadcastOffer(JSONObject p) throws Exception {
        String driver = p.optString("driverid");
        int only = (int) num(p, "bookingid");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject b : bookings.values()) {
            // Offered means Offer is true and the booking is still open for this driver;
            // bookingid, if non-zero, narrows it to one booking.
            if (b.getBoolean("Offer") && isOpenFor(b, driver) && (only == 0 || b.getInt("BookingId") == only)) rows.add(dispatchRow(b, OFFER_KEYS));
        }
        return rows.isEmpty() ? cargo(status("0", "No booking on offer")) : cargo(rows);
    }

    JSONObject acceptOrDecline(JSONObject p) throws Exception {
        JSONObject b = booking(p, "bookingid");
        String driver = p.optString("driverid");
        // The driver must be seeded; the booking's owner is not checked, as an open booking has
        // none yet.
        if (b == null || !drivers.containsKey(driver)) return cargo(status("0", "Booking not found"));
        String pnr = b.getString("PNR");
        if ("5".equals(p.optString("flag"))) {
            // Accept works only while the booking is open for this driver, so a booking taken by
            // someone else or declined earlier is refused.
            if (!isOpenFor(b, driver)) return cargo(status("0", "Booking " + pnr + " is no longer available"));
            // Status 1 with this DriverId takes it out of every other driver's offers and open
            // lists, since isOpenFor needs Status 0.
            b.put("Status", 1).put("DriverId", driver).put("Offer", false);
            return cargo(status("1", "Booking " + pnr + " is assigned to you"));
        }
        if ("6".equals(p.optString("flag"))) {
            // Declining only hides the booking from this driver; it stays open for others, and
            // declining twice changes nothing.
            declined.computeIfAbsent(driver, k -> new HashSet<>()).add(b.getInt("BookingId"));
            return cargo(status("1", "Booking " + pnr + " declined"));
        }
        return cargo(status("2", "Unknown request"));
    }

    JSONObject locationList(JSONObject p) throws Exception {
        String driver = p.optString("driverid");
        Map<String, Integer> count = new LinkedHashMap<>();
        for (JSONObject b : bookings.values()) {
            // Counts open bookings per LocationId, skipping ids with no name; rows come in the
            // order each location is first met in BookingId order.
            if (isOpenFor(b, driver) && locations.containsKey(b.getString("LocationId"))) count.merge(b.getString("LocationId"), 1, Integer::sum);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            rows.add(new JSONObject().put("Status", "1").put("LocationId", e.getKey()).put("LocationName", locations.get(e.getKey()))
                    .put("NoOfBooking", String.valueOf(e.getValue())));
        }
        return rows.isEmpty() ? cargo(status("0", "No open bookings")) : cargo(rows);
    }

    JSONObject bookingsByLocation(JSONObject p) throws Exception {
        String driver = p.optString("driverid");
        List<JSONObject> rows = new ArrayList<>();
        if ("3".equals(p.optString("flag"))) {
            // With flag "3" the locationid parameter carries a booking id, and the answer is that
            // one booking's full offer row.
            JSONObject b = booking(p, "locationid");
            if (b != null && isOpenFor(b, driver)) rows.add(dispatchRow(b, OFFER_KEYS));
        } else {
            for (JSONObject b : bookings.values()) {
                if (isOpenFor(b, driver) && b.getString("LocationId").equals(p.optString("locationid"))) {
                    // Otherwise every open booking at that location, with a shorter row.
                    rows.add(dispatchRow(b, "PNR", "BookingId", "BookTypeName", "PickDate", "PickUpTime", "PickupLocationText", "VehicleName"));
                }
            }
        }
        return rows.isEmpty() ? cargo(status("0", "No open bookings here")) : cargo(rows);
    }

    // -- the fixed hosts

    JSONObject driverLocation(JSONObject p) throws Exception {
        if (!drivers.containsKey(p.optString("driverid"))) return cargo(status("0", "Unknown driver"));
        // The whole request is kept, with the arrival time in milliseconds; each call replaces the
        // driver's previous entry.
        lastLocations.put(p.optString("driverid"), new JSONObject(p.toString()).put("ReceivedAt", System.currentTimeMillis()));
        return cargo(status("1", "Location saved"));
    }

    JSONObject broadcastLog(JSONObject p) throws Exception {
        if (!drivers.containsKey(p.optString("DriverId"))) return cargo(status("0", "Unknown driver"));
        // Broadcast carries a JSON array as text; text that isn't an array throws, giving a 500
        // and storing nothing.
        JSONArray entries = new JSONArray(p.optString("Broadcast", "[]"));
        // Each entry is tagged with the sending driver before it is kept.
        for (int i = 0; i < entries.length(); i++) driverLog.add(entries.getJSONObject(i).put("DriverId", p.optString("DriverId")));
        return cargo(status("1", entries.length() + " log entries saved"));
    }

    JSONObject broadcastLogError(JSONObject p) throws Exception {
        if (!drivers.containsKey(p.optString("DriverId"))) return cargo(status("0", "Unknown driver"));
        // The whole request object is kept as it arrived.
        errorLog.add(p);
        return cargo(status("1", "Error logged"));
    }

    JSONObject cancelBooking(JSONObject p) throws Exception {
        JSONObject b = booking(p, "BookingId");
        // Only the driver's own assigned booking, Status 1, can be cancelled; Status -1 then makes
        // closeBooking answer "-1".
        if (!isDrivers(b, p.optString("DriverId")) || b.getInt("Status") != 1) return cargo(status("0", "Booking cannot be cancelled"));
        b.put("Status", -1).put("CancelReason", p.optString("Reason"));
        return cargo(status("1", "Booking " + b.getString("PNR") + " cancelled"));
    }

    JSONObject resendOtp(JSONObject p) throws Exception {
        JSONObject b = booking(p, "bookingid");
        if (!isDrivers(b, p.optString("driverid")) || !"1".equals(b.getString("IsCodeRequired"))) return cargo(status("0", "No code for this booking"));
        // Counts the resends on the booking.
        b.put("OtpSent", b.optInt("OtpSent") + 1);
        String m = b.getString("Mobile");
        // Shows the first two and last two digits of the mobile: "0123456789" gives "01******89";
        // a mobile shorter than two characters throws.
        return cargo(status("1", "Code sent again to " + m.substring(0, 2) + "******" + m.substring(m.length() - 2)));
    }

    JSONObject dropAddress(JSONObject p) throws Exception {
        JSONObject b = booking(p, "BookingId");
        // Any caller may ask; the booking's driver is not checked.
        if (b == null) return cargo(status("0", "Booking not found"));
        JSONObject r = new JSONObject().put("Status", "1").put("BookingId", String.valueOf(b.getInt("BookingId")));
        // Key names must match the seed exactly, including PickUpLng.
        for (String k : new String[]{"DropAdd", "DropLat", "DropLng", "PickupAdd", "PickupLat", "PickUpLng", "Name", "Mobile", "Instructions"}) r.put(k, b.getString(k));
        return cargo(r);
    }

    JSONObject imagesOfBooking(JSONObject p) throws Exception {
        String driver = p.optString("DriverId");
        JSONObject d = drivers.get(driver);
        for (JSONObject b : bookings.values()) {
            // The PNR is trimmed and compared case-insensitively, among this driver's bookings
            // only.
            if (isDrivers(b, driver) && b.getString("PNR").equalsIgnoreCase(p.optString("PNR").trim())) {
                JSONObject r = new JSONObject().put("GoogleDriverFolderId", d.optString("GoogleDriverFolderId"))
                        .put("GoogleBookingFolderId", b.optString("GoogleBookingFolderId")).put("PNR", b.getString("PNR"))
                        .put("BookingId", String.valueOf(b.getInt("BookingId")));
                // A booking not yet closed gives Status "2", still with its folder ids.
                if (b.getInt("Status") != 8) return cargo(r.put("Status", "2").put("Message", "Booking is not closed yet"));
                // totalkm exists only after fare has run, which Status 8 ensures.
                r.put("Status", "1").put("TotalKm", b.getString("totalkm")).put("Name", b.getString("Name"));
                // Only the photo ids setImage has stored are included.
                for (String k : new String[]{"GoogleParkId", "GoogleTollId", "GoogleSignatureId"}) if (b.has(k)) r.put(k, b.getString(k));
                return cargo(r);
            }
        }
        return cargo(status("0", "No booking with this PNR").put("GoogleDriverFolderId", d == null ? "" : d.optString("GoogleDriverFolderId"))
                .put("GoogleBookingFolderId", "").put("PNR", p.optString("PNR")).put("BookingId", "0"));
    }

    /**
     * TypeId to the booking key the FileId is stored under; "0" is the driver's folder, handled
     * apart, and any other id is not saved.
     */
    static final Map<String, String> IMAGE_TYPES = Map.of("1", "GoogleBookingFolderId", "2", "GoogleParkId", "3", "GoogleTollId", "5", "GoogleSignatureId");

    JSONObject setImage(JSONObject p) throws Exception {
        JSONObject d = drivers.get(p.optString("DriverId"));
        if (d == null) return cargo(status("0", "Unknown driver"));
        String type = p.optString("TypeId");
        // TypeId "0" saves the driver's folder and needs no booking.
        if ("0".equals(type)) {
            d.put("GoogleDriverFolderId", p.optString("FileId"));
            return cargo(status("1", "Driver folder saved"));
        }
        JSONObject b = booking(p, "BookingId");
        // The booking must belong to the driver whose DriverId was sent.
        if (!isDrivers(b, d.getString("DriverID")) || !IMAGE_TYPES.containsKey(type)) return cargo(status("0", "Not saved"));
        b.put(IMAGE_TYPES.get(type), p.optString("FileId"));
        return cargo(status("1", "Saved"));
    }

    Object finalPayment(JSONObject p) throws Exception {
        JSONObject b = booking(p, "BookingId");
        // Anything but this driver's closed booking gives null, which handle sends as 404.
        if (!isDrivers(b, p.optString("DriverId")) || b.getInt("Status") != 8) return null;
        // PaymentMode "1" means online; any other value, missing included, is recorded as cash.
        String mode = "1".equals(p.optString("PaymentMode")) ? "Online" : "Cash";
        b.put("PaymentMode", mode);
        return mode + " payment of " + b.getString("Amount") + " recorded for booking " + b.getString("PNR");
    }

    JSONObject appVersion(JSONObject p) throws Exception {
        JSONObject d = drivers.get(p.optString("DriverId"));
        if (d == null) return cargo(status("0", "Unknown driver"));
        // Only the latest version sent is kept.
        d.put("AppVersion", p.optString("Version"));
        return cargo(status("1", "Version saved"));
    }
}
