/*
 * Stand-in for the event's server, which cannot be had here: a small working replacement of the
 * endpoints the app calls (questions, leaderboard, activity feed posts, comments, likes, reports).
 * It keeps its state in memory, seeded from a data file of lines "kind<TAB>key=value<TAB>...",
 * kinds: registrant, post, comment, like. Start it alone with
 *   java stubs/EventServer.java <port> <data file>
 * and point the app's "apiBaseUrl" setting at http://localhost:<port>/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventServer {

    private static final Pattern FEED = Pattern.compile("/activityfeed2/event/([^/]+)/post/([^/]+)(/comments|/like|/report)?");
    private static final Pattern LEADERBOARD = Pattern.compile("/leaderboard/event/([^/]+)");

    public final List<Map<String, String>> registrants = new ArrayList<>();
    public final List<Map<String, String>> posts = new ArrayList<>();
    public final List<Map<String, String>> comments = new ArrayList<>();
    public final List<Map<String, String>> likes = new ArrayList<>();
    public final List<Map<String, String>> questions = new ArrayList<>();
    public final List<Map<String, String>> reports = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        EventServer stub = new EventServer(Paths.get(args[1]));
        stub.start(Integer.parseInt(args[0]));
        System.out.println("Event server stand-in on http://localhost:" + stub.getPort() + "/");
    }

    public EventServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t");
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                record.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            switch (parts[0]) {
                case "registrant": registrants.add(record); break;
                case "post": posts.add(record); break;
                case "comment": comments.add(record); break;
                case "like": likes.add(record); break;
                default: break;
            }
        }
    }

    /**
     * @param port the port, 0 for any free one
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, error("500", String.valueOf(e)));
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        Matcher feed = FEED.matcher(path);
        Matcher leaderboard = LEADERBOARD.matcher(path);
        if (path.equals("/question/add")) {
            addQuestion(exchange, params);
        } else if (leaderboard.matches()) {
            reply(exchange, 200, ranking(leaderboard.group(1), number(params.get("limit"), 25)));
        } else if (feed.matches()) {
            Map<String, String> post = find(posts, "PostId", feed.group(2));
            if (post == null || !feed.group(1).equals(post.get("eventid"))) {
                reply(exchange, 404, error("404", "no such post"));
            } else if (feed.group(3) == null) {
                reply(exchange, 200, json(view(post, params.get("userid"))));
            } else if (feed.group(3).equals("/comments")) {
                List<Map<String, String>> page = new ArrayList<>();
                for (Map<String, String> comment : comments) {
                    if (post.get("PostId").equals(comment.get("PostId")) && page.size() < number(params.get("limit"), 10)) {
                        page.add(comment);
                    }
                }
                reply(exchange, 200, json(page));
            } else if (feed.group(3).equals("/like")) {
                toggleLike(exchange, post, params);
            } else {
                report(exchange, post, params);
            }
        } else {
            reply(exchange, 404, error("404", "unknown address"));
        }
    }

    private void addQuestion(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (blank(params.get("eventid")) || blank(params.get("description"))) {
            reply(exchange, 400, error("400", "An event and a question are required"));
            return;
        }
        questions.add(params);
        reply(exchange, 200, error("200", ""));
    }

    /**
     * The event's registrants by points, highest first; equal points share a position.
     */
    private String ranking(String eventId, int limit) {
        List<Map<String, String>> ranked = new ArrayList<>();
        for (Map<String, String> registrant : registrants) {
            if (eventId.equals(registrant.get("eventid"))) {
                ranked.add(registrant);
            }
        }
        ranked.sort((a, b) -> Integer.compare(number(b.get("Points"), 0), number(a.get("Points"), 0)));
        List<Map<String, String>> entries = new ArrayList<>();
        for (int i = 0; i < ranked.size() && i < limit; i++) {
            Map<String, String> entry = new LinkedHashMap<>();
            boolean tie = i > 0 && number(ranked.get(i).get("Points"), 0) == number(ranked.get(i - 1).get("Points"), 0);
            entry.put("Position", tie ? entries.get(i - 1).get("Position") : String.valueOf(i + 1));
            for (String key : new String[]{"Points", "FirstName", "Name", "ImageUrl", "RegistrantId"}) {
                entry.put(key, ranked.get(i).getOrDefault(key, ""));
            }
            entries.add(entry);
        }
        return json(entries);
    }

    /**
     * The post as the user sees it: its likes and replies counted, Like "1" when the user liked it.
     */
    private Map<String, String> view(Map<String, String> post, String userId) {
        Map<String, String> view = new LinkedHashMap<>(post);
        view.putAll(likeState(post, userId));
        int replies = 0;
        for (Map<String, String> comment : comments) {
            replies += post.get("PostId").equals(comment.get("PostId")) ? 1 : 0;
        }
        view.put("ReplyCount", String.valueOf(replies));
        return view;
    }

    private Map<String, String> likeState(Map<String, String> post, String userId) {
        Map<String, String> state = new LinkedHashMap<>();
        int count = 0;
        String last = "";
        boolean liked = false;
        for (Map<String, String> like : likes) {
            if (post.get("PostId").equals(like.get("PostId"))) {
                count++;
                last = like.getOrDefault("name", "");
                liked |= like.get("userid").equals(userId);
            }
        }
        state.put("Like", liked ? "1" : "0");
        state.put("LikeCount", String.valueOf(count));
        state.put("LastLike", last);
        return state;
    }

    private void toggleLike(HttpExchange exchange, Map<String, String> post, Map<String, String> params) throws IOException {
        String userId = params.get("userid");
        if (blank(userId)) {
            reply(exchange, 403, error("403", "login required"));
            return;
        }
        boolean removed = likes.removeIf(like -> post.get("PostId").equals(like.get("PostId")) && userId.equals(like.get("userid")));
        if (!removed) {
            Map<String, String> like = new LinkedHashMap<>();
            like.put("PostId", post.get("PostId"));
            like.put("userid", userId);
            like.put("name", params.getOrDefault("name", ""));
            likes.add(like);
        }
        reply(exchange, 200, json(likeState(post, userId)));
    }

    private void report(HttpExchange exchange, Map<String, String> post, Map<String, String> params) throws IOException {
        String commentId = params.getOrDefault("commentid", "");
        if (!commentId.isEmpty() && find(comments, "CommentId", commentId) == null) {
            reply(exchange, 404, error("404", "no such comment"));
            return;
        }
        Map<String, String> report = new LinkedHashMap<>(params);
        report.put("PostId", post.get("PostId"));
        reports.add(report);
        reply(exchange, 200, error("200", ""));
    }

    private static Map<String, String> find(List<Map<String, String>> records, String key, String value) {
        for (Map<String, String> record : records) {
            if (value.equals(record.get(key))) {
                return record;
            }
        }
        return null;
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String error(String status, String message) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("error", message);
        return json(reply);
    }

    private static String json(Map<String, String> record) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> entry : record.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
        }
        return out.append('}').toString();
    }

    private static String json(List<Map<String, String>> records) {
        StringBuilder out = new StringBuilder("[");
        for (Map<String, String> record : records) {
            out.append(out.length() > 1 ? "," : "").append(json(record));
        }
        return out.append(']').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
