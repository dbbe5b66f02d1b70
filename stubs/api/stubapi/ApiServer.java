// Replacement for the broadcaster API: serves pages, search, analytics and media computed from catalogue.json.
package stubapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern CONTENT = Pattern.compile("/page/content/(\\d+)");
    private static final Pattern PARENT = Pattern.compile("/page/parent/(\\d+)");
    private static final Pattern SEARCH = Pattern.compile("/search/(\\w+)");
    private static final Pattern AUDIO = Pattern.compile("/(?:audio|stream)/(\\d+)\\.wav");
    private static final Pattern IMAGE = Pattern.compile("/img/([\\w-]+)\\.png");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> analytics = new CopyOnWriteArrayList<>();
    private final JsonArray sources;
    private final Map<Long, JsonObject> contents = new LinkedHashMap<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // Catalogue URLs are relative to {base}, this server's own url().
        JsonObject catalogue;
        try (InputStream in = ApiServer.class.getResourceAsStream("/catalogue.json")) {
            catalogue = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", url())).getAsJsonObject();
        }
        sources = catalogue.getAsJsonArray("sources");
        for (JsonElement e : catalogue.getAsJsonArray("contents")) contents.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        // Episodes carry their show: root id, parent heading and the show as rootContent.
        for (JsonObject c : contents.values()) {
            if (!c.has("parentContentId")) continue;
            JsonObject parent = contents.get(c.get("parentContentId").getAsLong()), root = parent;
            while (root.has("parentContentId")) root = contents.get(root.get("parentContentId").getAsLong());
            c.addProperty("rootContentId", root.get("id").getAsLong());
            c.addProperty("parentContentHeading", parent.get("heading").getAsString());
            JsonObject show = new JsonObject();
            for (String key : new String[] {"heading", "photos", "seriesType", "lead", "body", "isDescending"})
                if (root.has(key)) show.add(key, root.get(key));
            c.add("rootContent", show);
        }
    }

    public static ApiServer start(int port) {
        try {
            ApiServer api = new ApiServer(port);
            api.server.start();
            return api;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<String> analytics() {
        return List.copyOf(analytics);
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher m;
            Object answer = null;
            if (path.equals("/analytics") && exchange.getRequestMethod().equals("POST")) {
                analytics.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = new JsonObject();
            } else if (path.equals("/page/category")) {
                answer = category(query.get("url"), query.get("domain"));
            } else if ((m = CONTENT.matcher(path)).matches()) {
                answer = content(Long.parseLong(m.group(1)), "1".equals(query.get("related")));
            } else if ((m = PARENT.matcher(path)).matches() && contents.containsKey(Long.parseLong(m.group(1)))) {
                List<JsonObject> items = children(Long.parseLong(m.group(1)));
                int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
                int from = (Integer.parseInt(query.getOrDefault("page", "1")) - 1) * limit;
                answer = Map.of("data", Map.of("items", items.subList(Math.min(from, items.size()), Math.min(from + limit, items.size()))));
            } else if ((m = SEARCH.matcher(path)).matches() && m.group(1).equals("audio") && query.containsKey("json")) {
                answer = Map.of("audio", Map.of("contents", search(JsonParser.parseString(query.get("json")).getAsJsonObject())));
            } else if ((m = AUDIO.matcher(path)).matches()) {
                send(exchange, "audio/wav", wav(Integer.parseInt(m.group(1))));
                return;
            } else if ((m = IMAGE.matcher(path)).matches()) {
                send(exchange, "image/png", png(m.group(1).hashCode()));
                return;
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private List<JsonObject> items(JsonArray ids) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : ids) list.add(contents.get(id.getAsLong()));
        return list;
    }

    private List<JsonObject> children(long parentId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : contents.values())
            if (c.has("parentContentId") && c.get("parentContentId").getAsLong() == parentId) list.add(c);
        return list;
    }

    // The main url gives the front page and every item of its categories; a category url gives its items.
    private Object category(String url, String domain) {
        for (JsonElement s : sources) {
            JsonObject source = s.getAsJsonObject();
            if (!source.get("domain").getAsString().equals(domain)) continue;
            Map<String, JsonObject> categories = new LinkedHashMap<>();
            for (JsonElement c : source.getAsJsonArray("categories"))
                categories.put(c.getAsJsonObject().get("url").getAsString(), c.getAsJsonObject());
            Map<String, Object> page = new LinkedHashMap<>();
            if (source.get("url").getAsString().equals(url)) {
                List<Map<String, Object>> sections = new ArrayList<>();
                Set<JsonObject> all = new LinkedHashSet<>();
                for (JsonElement f : source.getAsJsonArray("front")) {
                    JsonObject section = f.getAsJsonObject();
                    JsonObject category = section.has("cat") ? categories.get(section.get("cat").getAsString()) : null;
                    List<JsonObject> data = items(category != null ? category.getAsJsonArray("items") : section.getAsJsonArray("items"));
                    all.addAll(data);
                    sections.add(Map.of("header", category != null ? category.get("name").getAsString() : "",
                            "headerUrl", category != null ? "/" + category.get("url").getAsString() + "/" : "",
                            "highTimeline", section.has("highTimeline") && section.get("highTimeline").getAsBoolean(), "data", data));
                }
                page.put("frontPage", sections);
                page.put("items", all);
            } else if (categories.containsKey(url)) {
                page.put("items", items(categories.get(url).getAsJsonArray("items")));
            } else return null;
            return Map.of("data", Map.of("category", page));
        }
        return null;
    }

    // A show's page leads with its first episode (its newest when descending); related contents
    // are the other items of the categories the show is in.
    private Object content(long id, boolean related) {
        JsonObject main = contents.get(id);
        if (main == null) return null;
        long rootId = main.has("rootContentId") ? main.get("rootContentId").getAsLong() : id;
        List<JsonObject> episodes = children(id);
        boolean descending = main.has("isDescending") && main.get("isDescending").getAsBoolean();
        if (!episodes.isEmpty()) main = episodes.get(descending ? episodes.size() - 1 : 0);
        List<Map<String, String>> names = new ArrayList<>();
        Set<JsonObject> others = new LinkedHashSet<>();
        for (JsonElement s : sources) for (JsonElement c : s.getAsJsonObject().getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject();
            if (!category.getAsJsonArray("items").contains(new JsonPrimitive(rootId))) continue;
            names.add(Map.of("name", category.get("name").getAsString()));
            others.addAll(items(category.getAsJsonArray("items")));
        }
        others.remove(contents.get(rootId));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mainContent", main);
        if (related) data.put("categoryContents", others);
        data.put("category", names);
        return Map.of("data", data);
    }

    // Contents tagged with the category (episodes inherit their show's tags), matching the phrase
    // in heading or lead; episodes only when allTypes is "1".
    private List<JsonObject> search(JsonObject json) {
        String phrase = json.has("phrase") ? json.get("phrase").getAsString().toLowerCase() : "";
        JsonPrimitive category = new JsonPrimitive(Long.parseLong(json.get("category").getAsString()));
        boolean episodes = json.has("allTypes") && json.get("allTypes").getAsString().equals("1");
        int limit = json.has("limit") ? json.get("limit").getAsInt() : 100;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : contents.values()) {
            JsonObject tagged = c.has("rootContentId") ? contents.get(c.get("rootContentId").getAsLong()) : c;
            String text = (c.get("heading").getAsString() + " " + (c.has("lead") ? c.get("lead").getAsString() : "")).toLowerCase();
            if (found.size() < limit && tagged.getAsJsonArray("tags").contains(category)
                    && (episodes || !c.has("parentContentId")) && text.contains(phrase)) found.add(c);
        }
        return found;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        int from = 0, to = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, to - from + 1);
        exchange.getResponseBody().write(body, from, to - from + 1);
    }

    // 3 s of a quiet tone, 8 kHz mono 16-bit PCM; the pitch follows the id.
    private static byte[] wav(int id) {
        int samples = 8000 * 3;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) (1000 * Math.sin(2 * Math.PI * (220 + id % 8 * 55) * i / 8000)));
        return b.array();
    }

    // A 32x32 PNG of one colour taken from the seed.
    private static byte[] png(int seed) throws IOException {
        int size = 32, rgb = (seed * 0x9E3779B1) >>> 8;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) z.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(d, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
