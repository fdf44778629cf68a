/*
 * Serves a JSON HTTP API on a free loopback port, recording each fingerprint, tracking and
 * log-event body per path for received() and answering fingerprint and tracking posts with the
 * constructor's settings plus a Base64 SHA-256 digest of the raw body, or with 503 while the
 * failNext count lasts, each such post using one. Captcha generation draws four seven-segment
 * digits (v1) or three dots (v2) into a PNG, keeps the answer under a random UUID and returns both
 * Base64-encoded, but once three have been made within the last 60 seconds it answers 429 with the
 * seconds left, rounded up. Verification removes the kept answer, so a captcha can be checked only
 * once; clicks pass when their count matches and each dot has a click within 12 pixels on both
 * axes. A JSON error, such as a malformed body or a missing key, gives 400, other failures 500 and
 * unknown paths 404.
 */
package scoringserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the scoring server the library posts to, which can't be had here. Runs on a free
 * localhost port: keeps the fingerprint, tracking and log-event posts it gets and answers them
 * with an "encrypted" digest of the payload and the settings it was started with; makes text (v1)
 * and click (v2) captchas, checks their answers and throttles captcha requests with 429.
 */
public final class ScoringServer implements AutoCloseable {
    public static final String FINGERPRINT = "/api/v1/fingerprint";
    public static final String TRACKING = "/api/v1/tracking";
    public static final String LOGEVENT = "/api/v1/logevent";
    private static final int CAPTCHA_LIMIT = 3;
    private static final long CAPTCHA_WINDOW_MILLIS = 60_000;
    private static final int CLICK_TOLERANCE = 12;
    // seven-segment masks for the digits 0-9, bit 0 = top segment ... bit 6 = middle segment
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private final HttpServer server;
    private final Map<String, String> settings;
    private final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private final Map<String, Object> answers = new ConcurrentHashMap<>();
    private final Deque<Long> captchaTimes = new ArrayDeque<>();
    private final AtomicInteger failures = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public ScoringServer(Map<String, String> settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * The JSON bodies posted to a path, oldest first.
     */
    public List<JSONObject> received(String path) {
        return received.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()));
    }

    /**
     * The next count fingerprint or tracking posts are answered 503.
     */
    public void failNext(int count) {
        failures.set(count);
    }

    /**
     * The answer kept for a captcha: its text (v1) or its points as {x, y} pairs (v2).
     */
    public Object answerOf(String captchaId) {
        return answers.get(captchaId);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = read(exchange.getRequestBody());
            switch (path) {
                case FINGERPRINT:
                case TRACKING:
                    if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                        send(exchange, 503, new JSONObject().put("error", "unavailable"));
                        return;
                    }
                    received(path).add(new JSONObject(body));
                    JSONObject reply = new JSONObject(settings);
                    reply.put("encrypted", digest(body));
                    send(exchange, 200, reply);
                    return;
                case LOGEVENT:
                    received(path).add(new JSONObject(body));
                    send(exchange, 200, new JSONObject());
                    return;
                case "/api/v1/captcha/generate":
                case "/api/v2/captcha/generate":
                    long delay = throttle();
                    if (delay > 0) {
                        send(exchange, 429, new JSONObject().put("delay_sec", delay));
                    } else {
                        send(exchange, 200, path.startsWith("/api/v1") ? textCaptcha() : clickCaptcha());
                    }
                    return;
                case "/api/v1/captcha/verify":
                case "/api/v2/captcha/verify":
                    JSONObject in = new JSONObject(body);
                    String id = in.getString("captcha_id");
                    Object expected = answers.remove(id);
                    boolean passed = path.startsWith("/api/v1")
                            ? expected instanceof String && expected.equals(in.optString("answer"))
                            : expected instanceof List && clicksMatch((List<?>) expected, in.getJSONObject("answer").getJSONArray("clicks"));
                    send(exchange, 200, new JSONObject().put("captcha_id", id).put("success", passed));
                    return;
                default:
                    send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception ex) {
            exchange.sendResponseHeaders(ex instanceof JSONException ? 400 : 500, -1);
        } finally {
            exchange.close();
        }
    }

    // seconds to wait when the window already holds its limit of captchas, else 0
    private synchronized long throttle() {
        long now = System.currentTimeMillis();
        while (!captchaTimes.isEmpty() && now - captchaTimes.peekFirst() >= CAPTCHA_WINDOW_MILLIS) {
            captchaTimes.pollFirst();
        }
        if (captchaTimes.size() >= CAPTCHA_LIMIT) {
            return (captchaTimes.peekFirst() + CAPTCHA_WINDOW_MILLIS - now + 999) / 1000;
        }
        captchaTimes.addLast(now);
        return 0;
    }

    private JSONObject textCaptcha() throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image);
        for (int i = 0; i < 4; i++) {
            int digit = random.nextInt(10);
            text.append(digit);
            int x = 10 + i * 22, y = 6, w = 16, h = 28, t = 3;
            int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2},
                    {x, y + h - t, w, t}, {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + h / 2 - 1, w, t}};
            for (int s = 0; s < 7; s++) {
                if ((SEGMENTS[digit] & (1 << s)) != 0) g.fillRect(rects[s][0], rects[s][1], rects[s][2], rects[s][3]);
            }
        }
        return captcha(text.toString(), image);
    }

    private JSONObject clickCaptcha() throws IOException, JSONException {
        List<int[]> points = new ArrayList<>();
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image);
        for (int i = 0; i < 3; i++) {
            int[] point = {10 + random.nextInt(180), 10 + random.nextInt(100)};
            points.add(point);
            g.fillOval(point[0] - 5, point[1] - 5, 10, 10);
        }
        return captcha(points, image);
    }

    private static Graphics2D canvas(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        return g;
    }

    private JSONObject captcha(Object answer, BufferedImage image) throws IOException, JSONException {
        String id = UUID.randomUUID().toString();
        answers.put(id, answer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new JSONObject().put("captcha_id", id).put("picture", Base64.getEncoder().encodeToString(png.toByteArray()));
    }

    // every point needs a click within the tolerance, and no click may be spare
    private static boolean clicksMatch(List<?> points, JSONArray clicks) throws JSONException {
        if (clicks.length() != points.size()) return false;
        for (Object item : points) {
            int[] point = (int[]) item;
            boolean hit = false;
            for (int i = 0; i < clicks.length() && !hit; i++) {
                JSONObject click = clicks.getJSONObject(i);
                hit = Math.abs(click.getInt("x") - point[0]) <= CLICK_TOLERANCE
                        && Math.abs(click.getInt("y") - point[1]) <= CLICK_TOLERANCE;
            }
            if (!hit) return false;
        }
        return true;
    }

    private static String digest(String body) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hash);
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
