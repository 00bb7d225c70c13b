/*
 * Stand-in for the app's web services, which cannot be reached here: the forecast, city search,
 * closest-city/time-zone, media, bug report and meteo report services at the *.example hosts
 * (services.forecast-data.example, services.forecast-app.example,
 * services.forecast-provider.example, services.forecast-service.example, www.meteo-service.example,
 * www.forecast-app.example), and the house-ad server ads.example as a plain stand-in.
 * Every answer is computed from the request and the small data files in stubs/server/data
 * (cities.tsv, media.tsv, reports.tsv, ads.tsv); the forecasts come from a simple model of
 * latitude, date and hour below. Paths are relative to the project root.
 *
 * It is an HTTP proxy on 127.0.0.1 (port: system property w2u.stub.port, default 18765). The app
 * JVM reaches it with
 *   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18765 -Dhttps.proxyHost=127.0.0.1
 *   -Dhttps.proxyPort=18765 -Djavax.net.ssl.trustStore=stubs/server/stub-trust.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit
 * Plain http requests come with an absolute URI; https ones as CONNECT host:443, after which the
 * socket is wrapped in TLS with the key of stubs/server/stub-keys.p12.
 *
 * The key store and trust store were made (from the project root) with:
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -startdate "2024/01/01 00:00:00" \
 *     -validity 7305 -dname "CN=W2U stub server" \
 *     -ext "SAN=dns:services.forecast-data.example,dns:services.forecast-app.example,dns:services.forecast-provider.example,dns:services.forecast-service.example,dns:www.forecast-app.example,dns:www.meteo-service.example,dns:ads.example" \
 *     -keystore stubs/server/stub-keys.p12 -storetype PKCS12 -storepass changeit
 *   keytool -exportcert -rfc -alias stub -keystore stubs/server/stub-keys.p12 -storepass changeit \
 *     -file /tmp/stub-cert.pem
 *   keytool -importcert -noprompt -alias stub -file /tmp/stub-cert.pem \
 *     -keystore stubs/server/stub-trust.p12 -storetype PKCS12 -storepass changeit
 *
 * Run alone: java stubs/server/stubserver/StubServer.java
 */
package stubserver;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import javax.net.ssl.*;

/**
 * Listens on a loopback port with one accept thread that hands each connection to its own daemon
 * thread. serve reads one request line and one header block. For CONNECT it first answers 200,
 * then switches the same socket to server-side TLS and reads the tunnelled request. handle routes
 * on host plus path to a service method that builds the JSON or HTML text by string concatenation,
 * and reply writes it with Connection: close, so each connection carries one exchange. The TLS
 * factory and the city list are loaded once and cached in static fields under the class lock,
 * while the other data files are read again on every request.
 */
public final class StubServer {
    private static final String DATA = "stubs/server/data/";
    private static final String KEYS = "stubs/server/stub-keys.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String BUG_REPORTS = "target/stub-server/bug-reports.txt";
    private static final Set<String> HOSTS = Set.of("services.forecast-data.example",
            "services.forecast-app.example", "services.forecast-provider.example",
            "services.forecast-service.example", "www.forecast-app.example",
            "www.meteo-service.example", "ads.example");
    private static final int DAYS = 10;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("yyyy-MM-dd HH");
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private static boolean running;
    private static SSLSocketFactory tls;
    private static List<City> cities;

    record City(long id, String cn, String c, String cc, String cl, String tz, long po, int dg,
                double la, double lo, double al) { }

    public static synchronized void ensureRunning() {
        if (running) {
            return;
        }
        int port = Integer.getInteger("w2u.stub.port", 18765);
        try {
            ServerSocket server = new ServerSocket();
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            daemon(() -> accept(server));
        } catch (BindException e) {
            // Already served on this port, e.g. by this class in another class loader.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = true;
    }

    public static void main(String[] a) throws InterruptedException {
        ensureRunning();
        System.out.println("Stub server on 127.0.0.1:" + Integer.getInteger("w2u.stub.port", 18765));
        Thread.currentThread().join();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
    }

    private static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s));
            } catch (IOException e) {
                System.err.println("stub server: " + e);
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if (!line[0].equals("CONNECT")) {
                handle(line, headers, in, s.getOutputStream(), null);
                return;
            }
            String host = line[1].substring(0, line[1].lastIndexOf(':'));
            // Unlike a general-purpose proxy, CONNECT only opens a tunnel for the listed hosts.
            // Any other host gets a 404 and the connection closes, and no request is ever
            // forwarded to a real server.
            if (!HOSTS.contains(host)) {
                reply(s.getOutputStream(), 404, "text/plain", "Unknown host " + host);
                return;
            }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            s.getOutputStream().flush();
            // The tunnel carries a single request: once handle returns, the TLS socket and the
            // socket under it both close, although HTTP/1.1 would otherwise let a client reuse the
            // tunnel. The Connection: close header in the reply tells the client not to try.
            try (SSLSocket t = (SSLSocket) tlsFactory().createSocket(s, host, s.getPort(), true)) {
                t.setUseClientMode(false);
                InputStream tin = new BufferedInputStream(t.getInputStream());
                handle(readLine(tin).split(" "), readHeaders(tin), tin, t.getOutputStream(), host);
            }
        } catch (Exception e) {
            System.err.println("stub server: " + e);
        }
    }

    private static synchronized SSLSocketFactory tlsFactory() throws Exception {
        if (tls == null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYS)) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
        }
        return tls;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        return headers;
    }

    private static void handle(String[] line, Map<String, String> headers, InputStream in,
                               OutputStream out, String tunnelHost) throws IOException {
        URI uri = URI.create(line[1]);
        String host = uri.getHost() != null ? uri.getHost()
                : tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
        // The body is read only by Content-Length. A chunked body, which HTTP/1.1 allows, is not
        // decoded here: with no Content-Length header the length is 0, so the body seen is empty
        // and the chunk bytes stay unread.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String p : uri.getRawQuery().split("&")) {
                String[] kv = p.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String answer;
        String type = "application/json";
        // Routing ignores the request method, so a GET and a POST to the same path get the same
        // answer. For example, postreport.php only ever returns the empty form and never stores a
        // submitted report.
        switch (host + uri.getPath()) {
            case "services.forecast-data.example/android/getData.php" -> answer = getData(json(body));
            case "services.forecast-app.example/android/getCity.php" -> answer = getCity(json(body));
            case "services.forecast-provider.example/android/closest.php" -> answer = "{\"id\":"
                    + q(String.valueOf(nearest(num(query.get("lat")), num(query.get("lon"))).id)) + "}";
            case "services.forecast-provider.example/android/timezone.php" -> {
                City c = city(num(query.get("cityId")));
                answer = c == null ? "[]" : "[{\"timeZone\":" + q(c.tz) + "}]";
            }
            case "services.forecast-service.example/android/getMedia.php" -> answer = byLanguage(
                    "media.tsv", json(body), new String[] {"t", "d", "l", "st"});
            case "ads.example/android/adMore.php" -> answer = byLanguage(
                    "ads.tsv", json(body), new String[] {"t", "b", "l", "s", "i", "type"});
            case "services.forecast-service.example/android/bugReport.php" -> {
                type = "text/plain";
                answer = bugReport(body);
            }
            case "www.meteo-service.example/met-reports/reportlist.php" -> answer = reportList(json(body));
            case "www.meteo-service.example/met-reports/getreport.php" -> {
                type = "text/html";
                answer = reportPage();
            }
            case "www.meteo-service.example/met-reports/postreport.php" -> {
                type = "text/html";
                answer = "<html><body><h3>New report</h3><form method=\"post\">"
                        + "<input name=\"text\"/><input type=\"submit\"/></form></body></html>";
            }
            default -> {
                reply(out, 404, "text/plain", "Not found: " + host + uri.getPath());
                return;
            }
        }
        reply(out, 200, type, answer);
    }

    private static void reply(OutputStream out, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every status other than 200 gets the reason phrase Not Found whatever its code; the
        // callers in this class only pass 200 or 404.
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    // ---- services ----

    private static String getData(Map<?, ?> req) {
        List<?> ids = (List<?>) req.get("cities");
        List<?> updates = (List<?>) req.get("updates");
        Instant now = Instant.now();
        StringJoiner answer = new StringJoiner(",", "[", "]");
        if (ids == null || ids.isEmpty()) {
            City c = nearest(num(req.get("lat")), num(req.get("lon")));
            answer.add("{\"D" + c.id + "\":{" + location(c) + "," + forecast(c, now) + "}}");
        } else {
            for (int i = 0; i < ids.size(); i++) {
                City c = city(num(ids.get(i)));
                String sent = updates != null && i < updates.size() ? String.valueOf(updates.get(i)) : "";
                if (c != null && !stamp(c, now).equals(sent)) {
                    answer.add("{\"" + c.id + "\":{" + forecast(c, now) + "}}");
                }
            }
        }
        return answer.toString();
    }

    private static String getCity(Map<?, ?> req) {
        if (req.containsKey("cid")) {
            City c = city(num(req.get("cid")));
            // The location comes without forecast data, so its stamp is "0" (none yet).
            return c == null ? "{}" : "{" + location(c) + ",\"tp\":\"0\"}";
        }
        String name = String.valueOf(req.get("cname")).toLowerCase(Locale.ROOT);
        StringJoiner answer = new StringJoiner(",", "[", "]");
        for (City c : cities()) {
            if (c.cn.toLowerCase(Locale.ROOT).startsWith(name)) {
                answer.add("{\"cn\":" + q(c.cn) + ",\"cc\":" + q(c.cc) + ",\"id\":" + c.id + "}");
            }
        }
        return answer.toString();
    }

    /** Rows of a data file whose first column is a language, those of the asked language first. */
    private static String byLanguage(String file, Map<?, ?> req, String[] keys) {
        List<String[]> rows = rows(file);
        rows.sort(Comparator.comparing(r -> !r[0].equals(req.get("language"))));
        StringJoiner answer = new StringJoiner(",", "[", "]");
        for (String[] r : rows) {
            StringJoiner item = new StringJoiner(",", "{", "}");
            for (int k = 0; k < keys.length; k++) {
                item.add(q(keys[k]) + ":" + (keys[k].equals("type") ? r[k + 1] : q(r[k + 1])));
            }
            answer.add(item.toString());
        }
        return answer.toString();
    }

    private static synchronized String bugReport(String body) throws IOException {
        if (!json(body).containsKey("bugdesc")) {
            return "ERROR: no bugdesc";
        }
        Path file = Paths.get(BUG_REPORTS);
        Files.createDirectories(file.getParent());
        Files.writeString(file, Instant.now() + " " + body + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "OK";
    }

    private static String reportList(Map<?, ?> req) {
        double la = num(req.get("lat"));
        double lo = num(req.get("lon"));
        List<String[]> rows = rows("reports.tsv");
        rows.sort(Comparator.comparingDouble(r -> distance(city(num(r[2])), la, lo)));
        String[] keys = {"id", "modified_at", "location_id", "for_hour", "reported_time", "reporter",
                "weather_icon", "temp", "text", "image", "is_true", "is_false", "comments_number"};
        StringJoiner answer = new StringJoiner(",", "[", "]");
        for (String[] r : rows) {
            StringJoiner item = new StringJoiner(",", "{", "}");
            for (int k = 0; k < keys.length; k++) {
                boolean text = Set.of(1, 4, 5, 8, 9).contains(k);
                item.add(q(keys[k]) + ":" + (text ? q(r[k]) : r[k]));
            }
            item.add("\"location_name\":" + q(city(num(r[2])).cn));
            answer.add(item.toString());
        }
        return answer.toString();
    }

    private static String reportPage() {
        StringBuilder page = new StringBuilder("<html><body><h3>Meteo reports</h3><ul>");
        for (String[] r : rows("reports.tsv")) {
            page.append("<li>").append(city(num(r[2])).cn).append(' ').append(r[4]).append(", ")
                    .append(r[7]).append("&deg;C: ").append(r[8]).append(" (").append(r[5]).append(")</li>");
        }
        return page.append("</ul></body></html>").toString();
    }

    // ---- cities ----

    private static synchronized List<City> cities() {
        if (cities == null) {
            cities = new ArrayList<>();
            for (String[] r : rows("cities.tsv")) {
                cities.add(new City(Long.parseLong(r[0]), r[1], r[2], r[3], r[4], r[5], Long.parseLong(r[6]),
                        Integer.parseInt(r[7]), Double.parseDouble(r[8]), Double.parseDouble(r[9]),
                        Double.parseDouble(r[10])));
            }
        }
        return cities;
    }

    private static City city(double id) {
        return cities().stream().filter(c -> c.id == (long) id).findFirst().orElse(null);
    }

    private static City nearest(double la, double lo) {
        return Collections.min(cities(), Comparator.comparingDouble(c -> distance(c, la, lo)));
    }

    /** Central angle between the city and a position (great circle). */
    private static double distance(City c, double la, double lo) {
        double p1 = Math.toRadians(c.la), p2 = Math.toRadians(la);
        double cos = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(c.lo - lo));
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    private static String location(City c) {
        return "\"id\":" + c.id + ",\"cn\":" + q(c.cn) + ",\"c\":" + q(c.c) + ",\"cc\":" + q(c.cc)
                + ",\"cl\":" + q(c.cl) + ",\"tz\":" + q(c.tz) + ",\"po\":" + c.po + ",\"dg\":" + c.dg
                + ",\"la\":" + c.la + ",\"lo\":" + c.lo + ",\"al\":" + c.al;
    }

    // ---- forecast model ----

    /**
     * A city's forecast (d, hs, h) depends only on the city and its local date, so the stamp names
     * those two: it changes exactly when the answer for that city changes (at its local midnight).
     */
    private static String stamp(City c, Instant now) {
        return c.id + "-" + STAMP.format(LocalDate.ofInstant(now, ZoneId.of(c.tz)));
    }

    /** tp, d (days from the local today) and hs/h (hours from the local midnight of today, in UTC). */
    private static String forecast(City c, Instant now) {
        ZoneId zone = ZoneId.of(c.tz);
        LocalDate today = LocalDate.ofInstant(now, zone);
        Instant start = today.atStartOfDay(zone).toInstant();
        Instant end = today.plusDays(DAYS).atStartOfDay(zone).toInstant();
        StringJoiner hours = new StringJoiner(",", "[", "]");
        Map<LocalDate, int[]> range = new HashMap<>();
        for (Instant t = start; t.isBefore(end); t = t.plusSeconds(3600)) {
            double[] w = weather(c, t);
            hours.add("[" + (int) w[0] + "," + Math.round(w[1]) + "," + Math.round(w[2]) + "," + (int) w[3] + ","
                    + w[4] + "," + (int) w[5] + "," + (int) w[6] + "," + w[7] + "," + w[8] + "]");
            int temp = (int) Math.round(w[1]);
            range.merge(LocalDate.ofInstant(t, zone), new int[] {temp, temp, (int) w[5]},
                    (a, b) -> new int[] {Math.max(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2])});
        }
        StringJoiner days = new StringJoiner(",", "[", "]");
        for (LocalDate d = today; d.isBefore(today.plusDays(DAYS)); d = d.plusDays(1)) {
            double[] noon = weather(c, d.atTime(12, 0).atZone(zone).toInstant());
            int[] r = range.get(d);
            double decl = declination(d.getDayOfYear());
            double cosW = -Math.tan(Math.toRadians(c.la)) * Math.tan(decl);
            double halfDay = Math.toDegrees(Math.acos(Math.max(-0.99, Math.min(0.99, cosW)))) / 15;
            Instant solarNoon = d.atStartOfDay(ZoneOffset.UTC).toInstant().plusSeconds((long) ((12 - c.lo / 15) * 3600));
            String rise = HH_MM.format(solarNoon.minusSeconds((long) (halfDay * 3600)).atZone(zone));
            String set = HH_MM.format(solarNoon.plusSeconds((long) (halfDay * 3600)).atZone(zone));
            days.add("[" + q(d.toString()) + "," + (int) noon[0] + "," + r[0] + "," + r[1] + "," + r[2] + ","
                    + (int) noon[6] + "," + noon[7] + "," + q(rise) + "," + q(set) + "]");
        }
        return "\"tp\":" + q(stamp(c, now)) + ",\"d\":" + days + ",\"hs\":" + q(HOUR.format(start.atZone(ZoneOffset.UTC)))
                + ",\"h\":" + hours;
    }

    /**
     * The weather of a city at an hour: {type 1..15, temperature, feels like, humidity, rain mm,
     * rain %, wind direction 1..16, wind m/s, uv}. Temperature follows latitude, altitude, season
     * and the sun's hour; wetness, wind and a temperature swing are smooth pseudo-random series
     * per city.
     */
    private static double[] weather(City c, Instant t) {
        double day = t.getEpochSecond() / 86400.0 + c.lo / 360;
        double wet = Math.pow(noise(c.id, 1, day), 1.5);
        int doy = LocalDate.ofInstant(t, ZoneOffset.UTC).getDayOfYear();
        double season = -Math.cos(2 * Math.PI * (doy - 16) / 365.25) * Math.signum(c.la);
        double solarHour = ((t.getEpochSecond() % 86400) / 3600.0 + c.lo / 15 + 24) % 24;
        double daily = 4.5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24) * (1 - 0.5 * wet);
        double temp = 29 - 0.34 * Math.abs(c.la) - 0.0065 * c.al + 0.16 * Math.abs(c.la) * season + daily
                + 6 * (noise(c.id, 2, day / 2) - 0.5) - 2 * wet;
        double wind = 1 + 9 * noise(c.id, 3, day * 2) * (0.6 + 0.4 * wet);
        double humidity = Math.max(15, Math.min(100, 45 + 50 * wet - 2 * daily));
        double feels = temp < 10 ? temp - 0.6 * wind : temp > 26 ? temp + (humidity - 40) / 10 : temp;
        double rainChance = 100 * Math.max(0, Math.min(1, (wet - 0.3) / 0.6));
        double rain = wet > 0.6 ? (wet - 0.6) * 8 : 0;
        double decl = declination(doy);
        double lat = Math.toRadians(c.la);
        double sunHeight = Math.sin(lat) * Math.sin(decl)
                + Math.cos(lat) * Math.cos(decl) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
        double uv = Math.max(0, sunHeight) * 12 * (1 - 0.75 * wet);
        return new double[] {1 + (int) (wet * 14.999), temp, feels, Math.round(humidity), round1(rain),
                Math.round(rainChance), 1 + (int) (noise(c.id, 4, day) * 15.999), round1(wind), round1(uv)};
    }

    private static double declination(int dayOfYear) {
        return Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365));
    }

    /** Smooth value noise in [0, 1): random values at whole x, cosine-blended between. */
    private static double noise(long id, int salt, double x) {
        long i = (long) Math.floor(x);
        double f = (1 - Math.cos(Math.PI * (x - i))) / 2;
        return random(id, salt, i) * (1 - f) + random(id, salt, i + 1) * f;
    }

    private static double random(long id, int salt, long i) {
        long z = id * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L + i * 0x94D049BB133111EBL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) / (double) (1L << 53);
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    // ---- data files and JSON ----

    private static List<String[]> rows(String file) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(DATA + file), StandardCharsets.UTF_8)) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t", -1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    private static double num(Object v) {
        return v == null || v.toString().isEmpty() ? 0 : Double.parseDouble(v.toString());
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        return sb.append('"').toString();
    }

    /** A request body as a map; an empty or broken body gives an empty map. */
    private static Map<?, ?> json(String body) {
        try {
            Object v = new Json(body).value();
            return v instanceof Map ? (Map<?, ?>) v : Map.of();
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers (as text), true/false/null. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    i++; // ':'
                    map.put(key, value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return map;
            }
            if (ch == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') {
                        i++;
                    }
                }
                i++;
                return list;
            }
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\\') {
                        c = s.charAt(++i);
                        switch (c) {
                            case 'n' -> c = '\n';
                            case 't' -> c = '\t';
                            case 'r' -> c = '\r';
                            case 'b' -> c = '\b';
                            case 'f' -> c = '\f';
                            case 'u' -> {
                                c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                                i += 4;
                            }
                            default -> { }
                        }
                    }
                    sb.append(c);
                }
                i++;
                return sb.toString();
            }
            int from = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(from, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
        }

        char skip() {
            while (Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return s.charAt(i);
        }
    }
}
