// Stands in for the app's server (the Retrofit interface flipboard.service.FlapNetwork) and the ad
// server (flipboard.service.FlintNetwork): a small HTTP server on localhost whose in-memory state is
// seeded from seed.json beside this file. "{server}" in the seed becomes the server's own base URL.
package flipboard.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class FlapServer {
    private final Path seedFile;
    private HttpServer server;
    private String base;
    private JsonObject state;
    private String lastModified;
    private final Map<String, Integer> counts = new HashMap<>();
    private final Map<String, String> shortUrls = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private boolean maintenance;

    /** Seeded from stubs/server/seed.json, looked up from the working directory upwards. */
    public FlapServer() {
        this(defaultSeed());
    }

    public FlapServer(Path seedFile) {
        this.seedFile = seedFile;
    }

    private static Path defaultSeed() {
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path seed = dir.resolve("stubs/server/seed.json");
            if (Files.exists(seed)) return seed;
        }
        throw new IllegalStateException("stubs/server/seed.json not found");
    }

    /** Starts on the given port (0 = a free one) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        int bound = server.getAddress().getPort();
        base = "http://localhost:" + bound;
        String seed = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8).replace("{server}", base);
        state = JsonParser.parseString(seed).getAsJsonObject();
        lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).withNano(0));
        server.createContext("/", this::handle);
        server.start();
        return bound;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the prefs server_baseurl and adserver_baseurl. */
    public String baseUrl() {
        return base;
    }

    /** While on, the app's user API answers 503 (down for maintenance). */
    public synchronized void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Replaces (or adds) a remote file, as the server's operators would. */
    public synchronized void setFile(String name, String body) {
        state.getAsJsonObject("files").addProperty(name, body);
    }

    /** The magazine that a target names: its magazineTarget, or its id. */
    private JsonObject magazineByTarget(String target) {
        JsonObject magazine = find(arr("sections"), "magazineTarget", target);
        return magazine != null ? magazine : find(arr("sections"), "remoteid", target);
    }

    /** How often something was counted: "like:<oid>", "impression:<value>:<event>", "click:<value>",
     *  "metric:<metric>", "track:<query>", "query" (ad queries), "usage" (usage events), "read:<item id>", "reply" (comments posted),
     *  "updateFeed:<section id>" (pages fetched), "file:<name>" (remote file requests),
     *  "library:<app package>" (pages fetched for another app), "follows:<uid>" (sections followed, after a follow or unfollow),
     *  "negativePreferences:<value>", "flagItem:<type>", "readLater:<url>" (what the user said about items). */
    public synchronized int count(String key) {
        return counts.getOrDefault(key, 0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
        String[] seg = path.split("/");
        if (path.startsWith("/v1/static/") || path.startsWith("/images/") || path.startsWith("/audio/")) {
            file(ex, path.substring(path.startsWith("/v1/static/") ? "/v1/static/".length() : 1));
            return;
        }
        Object reply = null;
        if (maintenance && path.startsWith("/v1/users/")) {
            send(ex, 503, null, new byte[0]);
            return;
        }
        if (path.startsWith("/v1/users/") && seg.length == 5) {
            reply = flap(seg[3], seg[4], q, ex);
        } else if (path.startsWith("/v1/ads/") && seg.length == 4) {
            reply = flint(seg[3], q, ex.getRequestURI().getRawQuery());
        } else if (path.equals("/v1/usage")) {
            // Usage events, uploaded as one JSON array to config.json's UsageV2Host.
            count("usage", JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray().size());
            reply = new JsonObject();
        }
        if (reply == null) {
            send(ex, 404, null, new byte[0]);
        } else {
            send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // The app's server. A reply is a JsonElement or, for streams, the JSON values one a line.
    private Object flap(String uid, String op, Map<String, List<String>> q, HttpExchange ex) throws IOException {
        switch (op) {
            case "search": {
                String text = p(q, "q").toLowerCase(Locale.ROOT);
                String type = p(q, "type");
                boolean byFeedType = false;
                for (JsonElement s : arr("sections")) byFeedType |= type.equals(str(s, "feedType"));
                Map<String, JsonArray> groups = new LinkedHashMap<>();
                for (JsonElement s : arr("sections")) {
                    String feedType = str(s, "feedType");
                    if (str(s, "title").toLowerCase(Locale.ROOT).contains(text) && (!byFeedType || type.equals(feedType))) {
                        JsonObject item = s.deepCopy().getAsJsonObject();
                        item.remove("items");
                        // Typeahead asks for one list of all the matches.
                        groups.computeIfAbsent("autosuggest".equals(type) ? type : feedType, k -> new JsonArray()).add(item);
                    }
                }
                StringBuilder out = new StringBuilder();
                for (Map.Entry<String, JsonArray> g : groups.entrySet()) {
                    JsonObject response = new JsonObject();
                    response.addProperty("type", type);
                    response.addProperty("category", g.getKey());
                    response.add("searchResultItems", g.getValue());
                    out.append(response).append('\n');
                }
                return out;
            }
            case "sectionSearch": {
                // Full search: sections whose title or description has the query, by category in
                // this order, at most two each; a category with more names the rest in moreResult.
                String text = p(q, "q").toLowerCase(Locale.ROOT);
                String[][] categories = {{"source", "Sections"}, {"magazine", "Magazines"}, {"topic", "Topics"}, {"profile", "People"}};
                JsonArray stream = new JsonArray();
                for (String[] c : categories) {
                    JsonArray found = new JsonArray();
                    for (JsonElement s : arr("sections")) {
                        String description = str(s, "description");
                        if (c[0].equals(str(s, "feedType")) && (str(s, "title").toLowerCase(Locale.ROOT).contains(text)
                                || description != null && description.toLowerCase(Locale.ROOT).contains(text))) {
                            JsonObject item = s.deepCopy().getAsJsonObject();
                            int stories = 0;
                            // A magazine's cover item is not one of its stories.
                            for (JsonElement story : item.remove("items").getAsJsonArray()) {
                                if (!"sectionCover".equals(str(story, "type"))) stories++;
                            }
                            if (c[0].equals("magazine")) item.addProperty("metricsDisplay", stories + (stories == 1 ? " story" : " stories"));
                            found.add(item);
                        }
                    }
                    if (found.size() == 0) continue;
                    JsonObject category = new JsonObject();
                    category.addProperty("category", c[0]);
                    category.addProperty("categoryTitle", c[1]);
                    JsonArray shown = new JsonArray();
                    for (int i = 0; i < Math.min(2, found.size()); i++) shown.add(found.get(i));
                    category.add("searchResultItems", shown);
                    if (found.size() > 2) category.addProperty("moreResult", c[0] + ":" + text);
                    stream.add(category);
                }
                if (stream.size() == 0) {
                    JsonObject none = new JsonObject();
                    none.addProperty("category", "none");
                    none.addProperty("categoryTitle", "No results for \"" + p(q, "q") + "\"");
                    none.add("searchResultItems", new JsonArray());
                    stream.add(none);
                }
                JsonObject response = new JsonObject();
                response.add("stream", stream);
                return response;
            }
            case "uploadImage": {
                String name = "uploads/" + (uploads.size() + 1) + "-" + p(q, "filename");
                uploads.put(name, ex.getRequestBody().readAllBytes());
                return result(true, base + "/v1/static/" + name);
            }
            case "sendToMagazine": {
                // An item flipped into the magazine goes first in it; no item subscribes the user to it.
                String target = p(q, "target");
                JsonObject magazine = magazineByTarget(target);
                JsonObject user = user(uid);
                if (magazine == null || user == null) return fail("No such magazine: " + target);
                String oid = p(q, "oid");
                JsonObject done = new JsonObject();
                done.addProperty("magazineTarget", target);
                if (oid == null) {
                    if (!user.getAsJsonArray("sections").contains(magazine.get("remoteid"))) user.getAsJsonArray("sections").add(magazine.get("remoteid"));
                } else {
                    JsonObject item = findItem("id", oid);
                    if (item == null) return fail("No such item: " + oid);
                    JsonArray items = magazine.getAsJsonArray("items");
                    if (find(items, "id", oid) == null) {
                        JsonArray updated = new JsonArray();
                        updated.add(item.deepCopy());
                        updated.addAll(items);
                        magazine.add("items", updated);
                    }
                    done.addProperty("id", oid);
                }
                JsonObject response = result(true, null);
                response.add("result", done);
                return response;
            }
            case "removeFromMagazine":
            case "destroyMagazine": {
                // Only the magazine's owner may change it.
                String target = p(q, "target");
                JsonObject magazine = magazineByTarget(target);
                JsonObject user = user(uid);
                if (magazine == null || user == null || !user.getAsJsonArray("magazines").contains(magazine.get("remoteid"))) {
                    return fail("Not your magazine: " + target);
                }
                JsonObject done = new JsonObject();
                done.addProperty("magazineTarget", target);
                if (op.equals("destroyMagazine")) {
                    user.getAsJsonArray("magazines").remove(magazine.get("remoteid"));
                    user.getAsJsonArray("sections").remove(magazine.get("remoteid"));
                } else {
                    JsonObject item = find(magazine.getAsJsonArray("items"), "id", p(q, "oid"));
                    if (item == null) return fail("Not in the magazine: " + p(q, "oid"));
                    magazine.getAsJsonArray("items").remove(item);
                    done.addProperty("id", p(q, "oid"));
                }
                JsonObject response = result(true, null);
                response.add("result", done);
                return response;
            }
            case "shortenSection": {
                String id = p(q, "sectionid");
                if (find(arr("sections"), "remoteid", id) == null) return fail("No such section: " + id);
                String permalink = base + "/section/" + URLEncoder.encode(id, "UTF-8");
                String event = p(q, "event");
                JsonObject response = result(true, shorten(event == null ? permalink : permalink + "?event=" + event));
                response.addProperty("permalink", permalink);
                return response;
            }
            case "shorten":
                return result(true, shorten(p(q, "url")));
            case "lengthen": {
                String url = p(q, "url");
                String longUrl = shortUrls.get(url.substring(url.lastIndexOf('/') + 1));
                return longUrl == null ? fail("Not a short URL: " + url) : result(true, longUrl);
            }
            case "commentary": {
                JsonArray items = new JsonArray();
                for (String oid : q.getOrDefault("oid", Collections.emptyList())) items.add(commentary(oid));
                JsonObject response = new JsonObject();
                response.addProperty("success", true);
                response.add("items", items);
                return response;
            }
            case "reply": {
                // A comment by the user on the item with the activity id oid.
                String oid = p(q, "oid");
                String text = p(q, "text");
                if (text == null || text.trim().isEmpty()) return fail("A comment needs text");
                JsonObject user = user(uid);
                JsonObject comment = new JsonObject();
                comment.addProperty("id", "comment-" + uid + "-" + (count("reply") + 1));
                count("reply", 1);
                comment.addProperty("type", "comment");
                comment.addProperty("service", "flipboard");
                comment.addProperty("text", text.trim());
                comment.addProperty("authorDisplayName", user == null ? null : str(user, "name"));
                comment.addProperty("authorUsername", user == null ? null : str(user, "username"));
                comment.addProperty("dateCreated", System.currentTimeMillis() / 1000);
                JsonObject comments = state.getAsJsonObject("comments");
                if (!comments.has(oid)) comments.add(oid, new JsonArray());
                comments.getAsJsonArray(oid).add(comment);
                JsonObject response = result(true, null);
                response.add("commentaryResultItem", commentary(oid));
                return response;
            }
            case "followers": {
                // A page of FOLLOWERS_PAGE people who follow userid, as links to their profiles;
                // the page key is the index the next page starts at.
                JsonArray all = followers(p(q, "userid"));
                int start = p(q, "pageKey") == null ? 0 : Integer.parseInt(p(q, "pageKey"));
                int end = Math.min(all.size(), start + FOLLOWERS_PAGE);
                JsonArray items = new JsonArray();
                for (int i = start; i < end; i++) {
                    JsonObject person = find(arr("people"), "uid", all.get(i).getAsString());
                    JsonObject link = new JsonObject();
                    link.addProperty("remoteid", "flipboard/user%2F" + all.get(i).getAsString());
                    if (person != null) {
                        link.addProperty("title", str(person, "name"));
                        link.addProperty("description", str(person, "description"));
                        link.addProperty("image", str(person, "image"));
                        link.addProperty("verifiedType", str(person, "verifiedType"));
                    }
                    items.add(link);
                }
                JsonObject response = result(true, null);
                response.add("items", items);
                if (end < all.size()) response.addProperty("pageKey", Integer.toString(end));
                return response;
            }
            case "magazineContributors": {
                // The people the magazine's owner has let contribute, as links to their profiles.
                JsonObject magazine = find(arr("sections"), "remoteid", p(q, "sectionid"));
                if (magazine == null) return fail("No such section: " + p(q, "sectionid"));
                JsonArray items = new JsonArray();
                if (magazine.has("contributors")) {
                    for (JsonElement contributor : magazine.getAsJsonArray("contributors")) {
                        JsonObject person = find(arr("people"), "uid", contributor.getAsString());
                        JsonObject link = new JsonObject();
                        link.addProperty("remoteid", "flipboard/user%2F" + contributor.getAsString());
                        if (person != null) {
                            link.addProperty("title", str(person, "name"));
                            link.addProperty("image", str(person, "image"));
                        }
                        items.add(link);
                    }
                }
                JsonObject response = result(true, null);
                response.add("items", items);
                return response;
            }
            case "sectionSidebar": {
                // A profile's counts: its articles, the magazines of its person, and their followers.
                JsonObject section = find(arr("sections"), "remoteid", p(q, "sections"));
                if (section == null) return fail("No such section: " + p(q, "sections"));
                JsonArray groups = new JsonArray();
                String id = str(section, "remoteid");
                if ("profile".equals(str(section, "feedType"))) {
                    String person = id.substring(id.lastIndexOf("%2F") + 3);
                    JsonObject owner = user(person);
                    JsonArray metrics = new JsonArray();
                    metrics.add(metric("articles", section.getAsJsonArray("items").size()));
                    metrics.add(metric("magazineCount", owner == null ? 0 : owner.getAsJsonArray("magazines").size()));
                    metrics.add(metric("follower", followers(person).size()));
                    JsonObject group = new JsonObject();
                    group.add("metrics", metrics);
                    groups.add(group);
                }
                JsonObject response = result(true, null);
                response.add("groups", groups);
                return response;
            }
            case "flagSection": {
                String id = p(q, "section");
                if (find(arr("sections"), "remoteid", id) == null) return fail("No such section: " + id);
                count("flagSection:" + id, 1);
                return result(true, null);
            }
            case "flagComment": {
                String commentId = p(q, "commentid");
                for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("comments").entrySet()) {
                    if (find(e.getValue().getAsJsonArray(), "id", commentId) != null) {
                        arr("flaggedComments").add(commentId);
                        return result(true, null);
                    }
                }
                return fail("No such comment: " + commentId);
            }
            case "boardInfo": {
                List<String> ids = Arrays.asList(p(q, "boardIds").split(","));
                JsonArray results = new JsonArray();
                for (JsonElement b : arr("boards")) {
                    if (ids.contains(str(b, "boardId")) || ids.contains(str(b, "remoteid"))) results.add(b);
                }
                return boards(results);
            }
            case "boards":
                return boards(arr("boards"));
            case "like":
            case "unlike": {
                JsonArray likers = likes(p(q, "oid"));
                likers.remove(new JsonPrimitive(uid));
                if (op.equals("like")) likers.add(uid);
                counts.put("like:" + p(q, "oid"), likers.size());
                JsonObject response = result(true, null);
                response.addProperty("result", likers.size());
                return response;
            }
            case "follow":
            case "unfollow": {
                // The user's sections are the ones they follow; a section is followed once.
                JsonObject user = user(uid);
                String id = p(q, "sectionid");
                if (user == null) return fail("No such user: " + uid);
                if (find(arr("sections"), "remoteid", id) == null) return fail("No such section: " + id);
                JsonArray sections = user.getAsJsonArray("sections");
                sections.remove(new JsonPrimitive(id));
                if (op.equals("follow")) sections.add(id);
                counts.put("follows:" + uid, sections.size());
                JsonObject response = result(true, null);
                response.addProperty("result", sections.size());
                return response;
            }
            case "reorderSections": {
                // The user's sections in a new order: the same sections, each once.
                JsonObject user = user(uid);
                if (user == null) return fail("No such user: " + uid);
                List<String> order = p(q, "sections") == null ? Collections.<String>emptyList() : Arrays.asList(p(q, "sections").split(","));
                JsonArray sections = user.getAsJsonArray("sections");
                List<String> current = new ArrayList<>();
                for (JsonElement e : sections) current.add(e.getAsString());
                if (order.size() != current.size() || !new HashSet<>(order).equals(new HashSet<>(current))) return fail("Not a reordering of the user's sections");
                JsonArray reordered = new JsonArray();
                for (String id : order) reordered.add(id);
                user.add("sections", reordered);
                return result(true, null);
            }
            case "createBoard": {
                // A board on a topic: a section of its own (the topic's items), made a board with the given topics.
                JsonObject topic = find(arr("sections"), "remoteid", p(q, "topicId"));
                if (topic == null) return fail("No such topic: " + p(q, "topicId"));
                String boardId = "board-" + (arr("boards").size() + 1);
                JsonObject board = new JsonObject();
                board.addProperty("boardId", boardId);
                board.addProperty("remoteid", "sid/board/" + boardId);
                board.addProperty("title", p(q, "title"));
                board.addProperty("service", "flipboard");
                board.addProperty("version", 1);
                JsonObject root = new JsonObject();
                root.addProperty("remoteid", str(topic, "remoteid"));
                root.addProperty("title", str(topic, "title"));
                board.add("rootTopic", root);
                JsonArray subsections = new JsonArray();
                for (String id : q.getOrDefault("sections", Collections.<String>emptyList())) {
                    JsonObject sub = find(arr("sections"), "remoteid", id);
                    if (sub == null) continue;
                    JsonObject entry = new JsonObject();
                    entry.addProperty("remoteid", id);
                    entry.addProperty("title", str(sub, "title"));
                    subsections.add(entry);
                }
                board.add("sections", subsections);
                arr("boards").add(board);
                JsonObject section = new JsonObject();
                section.addProperty("remoteid", "sid/board/" + boardId);
                section.addProperty("title", p(q, "title"));
                section.addProperty("feedType", "board");
                section.addProperty("service", "flipboard");
                section.add("items", topic.get("items"));
                arr("sections").add(section);
                JsonObject response = result(true, null);
                response.add("result", board);
                return response;
            }
            case "updateBoardTitle":
            case "updateBoard": {
                // A board's new title and description, or a section kept out of it ("exclude": taken
                // from its sections and listed as excluded), made on the version the board is at.
                JsonObject board = find(arr("boards"), "boardId", p(q, "boardId"));
                if (board == null) return fail("No such board: " + p(q, "boardId"));
                if (!String.valueOf(board.get("version").getAsInt()).equals(p(q, "version"))) return fail("The board changed meanwhile");
                if (p(q, "exclude") != null) {
                    String excluded = p(q, "exclude");
                    JsonObject section = find(board.getAsJsonArray("sections"), "remoteid", excluded);
                    if (section != null) board.getAsJsonArray("sections").remove(section);
                    if (!board.has("exclusions")) board.add("exclusions", new JsonArray());
                    board.getAsJsonArray("exclusions").add(excluded);
                    board.addProperty("version", board.get("version").getAsInt() + 1);
                    JsonArray results = new JsonArray();
                    results.add(board);
                    return boards(results);
                }
                board.addProperty("title", p(q, "title"));
                board.addProperty("description", p(q, "description"));
                board.addProperty("version", board.get("version").getAsInt() + 1);
                JsonObject section = find(arr("sections"), "remoteid", str(board, "remoteid"));
                if (section != null) section.addProperty("title", p(q, "title"));
                return result(true, null);
            }
            case "deleteBoard": {
                // The board goes, and with it its section from every user's home.
                JsonObject board = find(arr("boards"), "boardId", p(q, "boardId"));
                if (board == null) return fail("No such board: " + p(q, "boardId"));
                arr("boards").remove(board);
                for (JsonElement u : users()) u.getAsJsonObject().getAsJsonArray("sections").remove(new JsonPrimitive(str(board, "remoteid")));
                return result(true, null);
            }
            case "negativePreferences":
            case "flagItem":
            case "readLater": {
                // What the user told about an item: kept in the state under the operation's name,
                // one entry per request with its parameters; the result is how many the user sent.
                if (!state.has(op)) state.add(op, new JsonObject());
                JsonObject byUser = state.getAsJsonObject(op);
                if (!byUser.has(uid)) byUser.add(uid, new JsonArray());
                JsonObject entry = new JsonObject();
                for (Map.Entry<String, List<String>> e : q.entrySet()) {
                    if (!e.getKey().matches("ver|device|locale|lang|locale_cg|screensize|jobid|userid|udid|tuuid")) entry.addProperty(e.getKey(), e.getValue().get(0));
                }
                byUser.getAsJsonArray(uid).add(entry);
                count(op + ":" + (op.equals("negativePreferences") ? p(q, "value") : p(q, op.equals("flagItem") ? "type" : "url")), 1);
                JsonObject response = result(true, null);
                response.addProperty("result", byUser.getAsJsonArray(uid).size());
                return response;
            }
            case "promoteToCover": {
                // The owner puts an item of the magazine first, as its cover.
                JsonObject magazine = magazineByTarget(p(q, "target"));
                JsonObject user = user(uid);
                if (magazine == null || user == null || !user.getAsJsonArray("magazines").contains(magazine.get("remoteid"))) {
                    return fail("Not your magazine: " + p(q, "target"));
                }
                JsonArray items = magazine.getAsJsonArray("items");
                JsonObject item = find(items, "id", p(q, "oid"));
                if (item == null) return fail("Not in the magazine: " + p(q, "oid"));
                items.remove(item);
                JsonArray updated = new JsonArray();
                updated.add(item);
                updated.addAll(items);
                magazine.add("items", updated);
                return result(true, p(q, "oid"));
            }
            case "updateFeed": {
                // A page of the section's pageSize items (all when it has none); the page key is the index the next page starts at.
                JsonObject section = p(q, "sections").startsWith("resolve/") ? resolve(p(q, "sections")) : find(arr("sections"), "remoteid", p(q, "sections"));
                if (section == null) return fail("No such section: " + p(q, "sections"));
                count("updateFeed:" + p(q, "sections"), 1);
                JsonArray all = section.getAsJsonArray("items");
                int start = p(q, "pageKey") == null ? 0 : Integer.parseInt(p(q, "pageKey"));
                int end = section.has("pageSize") ? Math.min(all.size(), start + section.get("pageSize").getAsInt()) : all.size();
                // Another app's fetch (the data library) names the app (apic) and may ask for fewer items.
                if (p(q, "limit") != null) end = Math.min(end, start + Integer.parseInt(p(q, "limit")));
                if (p(q, "apic") != null) count("library:" + p(q, "apic"), 1);
                JsonArray items = new JsonArray();
                for (int i = start; i < end; i++) items.add(all.get(i));
                JsonObject response = result(true, null);
                response.add("items", items);
                if (end < all.size()) response.addProperty("pageKey", Integer.toString(end));
                // The section as the server lists it: its title and kind.
                JsonObject meta = new JsonObject();
                for (String key : new String[] {"remoteid", "title", "feedType", "service", "description", "boardId",
                        "magazineTarget", "magazineVisibility", "magazineContributorsCanInviteOthers"}) {
                    if (section.has(key)) meta.add(key, section.get(key));
                }
                // A profile links to its person: name, picture, username, bio and badge.
                if ("profile".equals(str(section, "feedType"))) {
                    String id = str(section, "remoteid"), owner = id.substring(id.lastIndexOf("%2F") + 3);
                    JsonObject person = find(arr("people"), "uid", owner);
                    if (person == null) person = user(owner);
                    if (person != null) {
                        JsonObject link = new JsonObject();
                        link.addProperty("remoteid", id);
                        link.addProperty("title", str(person, "name"));
                        for (String key : new String[] {"image", "username", "description", "verifiedType"}) {
                            if (person.has(key)) link.add(key, person.get(key));
                        }
                        meta.add("profileSectionLink", link);
                    }
                }
                response.add("section", meta);
                // A service's section is read with the user's account there: one whose token has
                // expired (tokenExpires, in seconds, has passed) must sign in again (code 401).
                JsonObject reader = user(uid);
                JsonObject account = reader == null ? null : find(reader.getAsJsonArray("services"), "service", str(section, "service"));
                if (account != null && account.has("tokenExpires") && account.get("tokenExpires").getAsLong() * 1000 < System.currentTimeMillis()) {
                    JsonObject relogin = fail("The " + str(section, "service") + " sign-in has expired");
                    relogin.addProperty("code", 401);
                    relogin.add("section", meta);
                    return relogin;
                }
                return response;
            }
            case "read":
                for (String oid : q.getOrDefault("oid", Collections.emptyList())) count("read:" + oid, 1);
                return result(true, null);
            case "relatedStories": {
                JsonObject section = find(arr("sections"), "remoteid", p(q, "sectionid"));
                if (section == null) return "";
                JsonObject group = new JsonObject();
                group.addProperty("type", "group");
                group.addProperty("id", "related-" + str(section, "remoteid"));
                group.addProperty("title", str(section, "title"));
                group.add("items", section.get("items"));
                return group + "\n";
            }
            case "createAccount": {
                String username = p(q, "username");
                String email = p(q, "email");
                if (username == null || !username.matches("[A-Za-z0-9_]{3,30}")) return accountFail(1105, "Usernames have 3 to 30 letters, digits or underscores");
                if (p(q, "password") == null || p(q, "password").length() < 6) return accountFail(1104, "Passwords have at least 6 characters");
                if (email != null && !email.matches("[^@\\s]+@[^@\\s]+")) return accountFail(1106, "Not an email address: " + email);
                for (JsonElement u : users()) {
                    if (username.equalsIgnoreCase(str(u, "username"))) return accountFail(1101, "The username " + str(u, "username") + " is taken");
                }
                JsonObject user = newUser(p(q, "realName"));
                user.addProperty("username", username);
                user.addProperty("password", p(q, "password"));
                user.addProperty("email", email);
                return userInfo(user);
            }
            case "login": {
                String name = p(q, "username");
                for (JsonElement u : users()) {
                    if (name != null && (name.equalsIgnoreCase(str(u, "username")) || name.equalsIgnoreCase(str(u, "email")))) {
                        return p(q, "password").equals(str(u, "password")) ? userInfo(u.getAsJsonObject()) : accountFail(1102, "Wrong password");
                    }
                }
                return accountFail(1107, "No account for " + name);
            }
            case "loginWithSsoToken":
            case "connectWithSsoToken": {
                // The stand-in takes the token as the user's id on the service.
                String service = p(q, "service");
                String token = p(q, "token");
                JsonObject user = null;
                for (JsonElement u : users()) {
                    JsonObject linked = find(u.getAsJsonObject().getAsJsonArray("services"), "service", service);
                    if (linked != null && token.equals(str(linked, "serviceId"))) user = u.getAsJsonObject();
                }
                if (op.equals("connectWithSsoToken")) {
                    if (user != null && !uid.equals(str(user, "uid"))) return accountFail(1110, "This " + service + " account belongs to another user");
                    user = user(uid);
                    if (user == null) return accountFail(1107, "No account for " + uid);
                } else if (user == null) {
                    user = newUser(null);
                }
                JsonArray services = user.getAsJsonArray("services");
                if (find(services, "service", service) == null) {
                    JsonObject account = new JsonObject();
                    account.addProperty("service", service);
                    account.addProperty("serviceId", token);
                    services.add(account);
                }
                return userInfo(user);
            }
            case "userInfo": {
                JsonObject user = user(uid);
                return user == null ? accountFail(1107, "No account for " + uid) : userInfo(user);
            }
            case "updateProfile": {
                JsonObject user = user(uid);
                if (user == null) return accountFail(1107, "No account for " + uid);
                if (p(q, "name") != null) user.addProperty("name", p(q, "name"));
                if (p(q, "description") != null) user.addProperty("description", p(q, "description"));
                return userInfo(user);
            }
            case "apiClient": {
                JsonObject response = result(true, null);
                response.addProperty("client_id", "client-" + uid);
                return response;
            }
            case "apiToken": {
                if (!("client-" + uid).equals(p(q, "client_id"))) return fail("Unknown client: " + p(q, "client_id"));
                count("token:" + uid, 1);
                JsonObject response = result(true, null);
                response.addProperty("access_token", "access-" + uid + "-" + count("token:" + uid));
                response.addProperty("refresh_token", "refresh-" + uid + "-" + count("token:" + uid));
                return response;
            }
            case "createMagazine": {
                // A new magazine of the user's, with a target made from the user's id and its title.
                JsonObject user = user(uid);
                String title = p(q, "title");
                if (user == null) return fail("No account for " + uid);
                if (title == null || title.trim().isEmpty()) return fail("A magazine needs a title");
                String slug = uid + "-" + title.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
                String name = slug;
                for (int n = 2; find(arr("sections"), "magazineTarget", "magazine/" + name) != null; n++) name = slug + "-" + n;
                JsonObject magazine = new JsonObject();
                magazine.addProperty("remoteid", "flipboard/magazine%2F" + name);
                magazine.addProperty("title", title.trim());
                magazine.addProperty("feedType", "magazine");
                magazine.addProperty("service", "flipboard");
                magazine.addProperty("magazineTarget", "magazine/" + name);
                magazine.addProperty("description", p(q, "description"));
                magazine.addProperty("magazineVisibility", "private".equals(p(q, "magazineVisibility")) ? "private" : "public");
                if (p(q, "imageURL") != null) {
                    JsonObject image = new JsonObject();
                    image.addProperty("url", p(q, "imageURL"));
                    magazine.add("image", image);
                }
                magazine.addProperty("magazineAuthor", str(user, "name"));
                magazine.add("items", new JsonArray());
                arr("sections").add(magazine);
                user.getAsJsonArray("magazines").add(magazine.get("remoteid"));
                user.getAsJsonArray("sections").add(magazine.get("remoteid"));
                JsonObject made = magazine.deepCopy();
                made.remove("items");
                made.add("author", author(made, user));
                JsonObject response = result(true, null);
                response.add("magazine", made);
                return response;
            }
            case "moveMagazine": {
                // The user's magazine goes just after the one named by "after", or first without one.
                JsonObject user = user(uid);
                JsonObject magazine = magazineByTarget(p(q, "target"));
                JsonObject after = p(q, "after") == null ? null : magazineByTarget(p(q, "after"));
                JsonArray owned = user == null ? null : user.getAsJsonArray("magazines");
                if (owned == null || magazine == null || !owned.contains(magazine.get("remoteid"))
                        || (p(q, "after") != null && (after == null || !owned.contains(after.get("remoteid"))))) {
                    return fail("Not your magazine: " + p(q, "target"));
                }
                owned.remove(magazine.get("remoteid"));
                List<JsonElement> order = new ArrayList<>();
                owned.forEach(order::add);
                order.add(after == null ? 0 : order.indexOf(after.get("remoteid")) + 1, magazine.get("remoteid"));
                JsonArray moved = new JsonArray();
                order.forEach(moved::add);
                user.add("magazines", moved);
                return result(true, null);
            }
            case "compose": {
                // A post of the page at url, with the message as its text, into each target: a
                // magazine of the user's, named by its magazineTarget.
                String url = p(q, "url");
                List<String> targets = q.getOrDefault("target", Collections.emptyList());
                JsonObject user = user(uid);
                if (url == null || targets.isEmpty() || user == null) return fail("Nothing to post");
                List<JsonObject> magazines = new ArrayList<>();
                List<String> shared = new ArrayList<>();
                for (String target : targets) {
                    // A target that is a service of the user's accounts shares the post there too.
                    if (find(user.getAsJsonArray("services"), "service", target) != null && !target.equals("flipboard")) {
                        shared.add(target);
                        continue;
                    }
                    JsonObject magazine = find(arr("sections"), "magazineTarget", target);
                    if (magazine == null || !canPost(user, magazine)) {
                        return fail("Not a magazine of the user: " + target);
                    }
                    magazines.add(magazine);
                }
                if (magazines.isEmpty()) return fail("Nothing to post");
                count("compose", 1);
                for (String service : shared) count("share:" + service, 1);
                String id = "post-" + uid + "-" + count("compose");
                for (JsonObject magazine : magazines) {
                    JsonObject item = new JsonObject();
                    item.addProperty("type", "post");
                    item.addProperty("id", id);
                    item.addProperty("service", "flipboard");
                    item.addProperty("title", url);
                    item.addProperty("sourceURL", url);
                    item.addProperty("plainText", p(q, "message"));
                    if (q.containsKey("mention")) {
                        JsonArray mentions = new JsonArray();
                        for (String name : q.get("mention")) mentions.add(name);
                        item.add("mentions", mentions);
                    }
                    JsonArray items = new JsonArray();
                    items.add(item);
                    items.addAll(magazine.getAsJsonArray("items"));
                    magazine.add("items", items);
                }
                return result(true, id);
            }
            default:
                return null;
        }
    }

    private static final int FOLLOWERS_PAGE = 5;

    private static JsonObject metric(String type, int count) {
        JsonObject metric = new JsonObject();
        metric.addProperty("type", type);
        metric.addProperty("raw", count);
        metric.addProperty("value", Integer.toString(count));
        return metric;
    }

    private JsonArray followers(String uid) {
        JsonElement list = state.getAsJsonObject("followers").get(uid);
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    // The commentary of the item with the activity id oid: its comments (less the flagged ones),
    // likes and shares. For "flipboard-_posts_:m:<uid>-0", the user's magazines: their subscribers,
    // and how many of them also follow the user.
    private JsonObject commentary(String oid) {
        JsonArray comments = new JsonArray();
        JsonElement all = state.getAsJsonObject("comments").get(oid);
        if (all != null) {
            for (JsonElement c : all.getAsJsonArray()) {
                if (!arr("flaggedComments").contains(c.getAsJsonObject().get("id"))) comments.add(c);
            }
        }
        JsonObject feedItem = findItem("itemActivityId", oid);
        // An item without a social id (a section cover) has its likes under its activity id.
        String likeId = feedItem == null || !feedItem.has("socialId") ? oid : str(feedItem, "socialId");
        JsonObject item = new JsonObject();
        item.addProperty("id", oid);
        item.addProperty("commentCount", comments.size());
        item.addProperty("likeCount", likes(likeId).size());
        item.addProperty("shareCount", feedItem != null && feedItem.has("shareCount") ? feedItem.get("shareCount").getAsInt() : 0);
        item.add("commentary", comments);
        // A section cover's counts of its section: the stories in it (the items besides the cover).
        if (feedItem != null && "sectionCover".equals(str(feedItem, "type")) && feedItem.has("sectionID")) {
            JsonObject section = find(arr("sections"), "remoteid", str(feedItem, "sectionID"));
            int stories = 0;
            if (section != null) {
                for (JsonElement story : section.getAsJsonArray("items")) {
                    if (!"sectionCover".equals(str(story, "type"))) stories++;
                }
            }
            JsonObject articles = new JsonObject();
            articles.addProperty("type", "articles");
            articles.addProperty("raw", stories);
            articles.addProperty("value", Integer.toString(stories));
            JsonArray metrics = new JsonArray();
            metrics.add(articles);
            item.add("profileMetrics", metrics);
        }
        if (oid.startsWith("flipboard-_posts_:m:") && oid.endsWith("-0")) {
            String uid = oid.substring("flipboard-_posts_:m:".length(), oid.length() - 2);
            JsonElement subscribers = state.getAsJsonObject("magazineSubscribers").get(uid);
            int count = 0;
            int followingAuthor = 0;
            if (subscribers != null) {
                for (JsonElement s : subscribers.getAsJsonArray()) {
                    count++;
                    if (followers(uid).contains(s)) followingAuthor++;
                }
            }
            item.addProperty("subscribersCount", count);
            item.addProperty("authorFollowerCount", followingAuthor);
        }
        return item;
    }

    // Accounts: the seeded user and those created since.
    private JsonArray users() {
        if (!state.has("users")) {
            JsonArray users = new JsonArray();
            users.add(state.get("user"));
            // The other seeded readers (one whose Twitter sign-in has expired).
            if (state.has("otherUsers")) users.addAll(state.getAsJsonArray("otherUsers"));
            state.add("users", users);
        }
        return arr("users");
    }

    private JsonObject user(String uid) {
        return find(users(), "uid", uid);
    }

    private JsonObject newUser(String name) {
        JsonObject user = new JsonObject();
        // Numbered from 2001, whatever other readers are seeded.
        String uid = Integer.toString(2000 + users().size() - (state.has("otherUsers") ? state.getAsJsonArray("otherUsers").size() : 0));
        user.addProperty("uid", uid);
        user.addProperty("name", name);
        user.add("magazines", new JsonArray());
        user.add("sections", new JsonArray());
        user.addProperty("offerDefaultMagazines", true);
        JsonArray services = new JsonArray();
        JsonObject flipboard = new JsonObject();
        flipboard.addProperty("service", "flipboard");
        flipboard.addProperty("serviceId", uid);
        JsonObject profile = new JsonObject();
        profile.addProperty("screenname", name);
        flipboard.add("userInfo", profile);
        services.add(flipboard);
        user.add("services", services);
        users().add(user);
        return user;
    }

    private JsonObject userInfo(JsonObject user) {
        JsonObject info = result(true, null);
        info.addProperty("userid", str(user, "uid"));
        info.addProperty("hasToc", user.getAsJsonArray("sections").size() > 0);
        // The user's Flipboard account carries the user's name.
        JsonArray services = user.getAsJsonArray("services").deepCopy();
        JsonObject flipboard = find(services, "service", "flipboard");
        if (flipboard != null && user.has("name")) flipboard.add("name", user.get("name"));
        info.add("myServices", services);
        JsonArray magazines = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("magazines")) {
            JsonObject magazine = find(arr("sections"), "remoteid", id.getAsString());
            if (magazine != null) {
                magazine = magazine.deepCopy();
                magazine.remove("items");
                // Items are sent to a magazine by its target, its id where it has none.
                if (!magazine.has("magazineTarget")) magazine.addProperty("magazineTarget", id.getAsString());
                magazine.add("author", author(magazine, user));
                magazines.add(magazine);
            }
        }
        // A user made by the app is offered the default magazines it has none of the titles of;
        // the app makes one on the server when something is first flipped into it.
        if (user.has("offerDefaultMagazines") && state.has("defaultMagazines")) {
            for (JsonElement offered : arr("defaultMagazines")) {
                if (find(magazines, "title", str(offered, "title")) != null) continue;
                JsonObject dummy = offered.getAsJsonObject().deepCopy();
                dummy.addProperty("service", "flipboard");
                dummy.addProperty("isDummyMagazine", true);
                dummy.addProperty("magazineIsDefault", true);
                dummy.add("author", author(dummy, user));
                magazines.add(dummy);
            }
        }
        info.add("magazines", magazines);
        // The other users' magazines this user contributes to.
        JsonArray contributing = new JsonArray();
        if (user.has("contributorMagazines")) {
            for (JsonElement id : user.getAsJsonArray("contributorMagazines")) {
                JsonObject magazine = find(arr("sections"), "remoteid", id.getAsString());
                if (magazine != null) {
                    magazine = magazine.deepCopy();
                    magazine.remove("items");
                    magazine.add("author", author(magazine, user));
                    contributing.add(magazine);
                }
            }
        }
        info.add("contributorMagazines", contributing);
        // The sections the user follows, without their items.
        JsonArray sections = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("sections")) {
            JsonObject section = find(arr("sections"), "remoteid", id.getAsString()).deepCopy();
            section.remove("items");
            sections.add(section);
        }
        info.add("sections", sections);
        info.add("experiments", state.get("experiments"));
        return info;
    }

    /** The author of [magazine]: its owner, else [user]; by the magazine's author name, else the user's name. */
    private static JsonObject author(JsonObject magazine, JsonObject user) {
        JsonObject author = new JsonObject();
        author.addProperty("userid", magazine.has("owner") ? str(magazine, "owner") : str(user, "uid"));
        author.addProperty("authorDisplayName", magazine.has("magazineAuthor") ? str(magazine, "magazineAuthor") : str(user, "name"));
        return author;
    }

    /** Whether [user] may post into [magazine]: the user's own, or one the user contributes to. */
    private static boolean canPost(JsonObject user, JsonObject magazine) {
        JsonElement id = magazine.get("remoteid");
        return user.getAsJsonArray("magazines").contains(id)
                || (user.has("contributorMagazines") && user.getAsJsonArray("contributorMagazines").contains(id));
    }

    private static JsonObject accountFail(int code, String message) {
        JsonObject response = fail(message);
        response.addProperty("errorcode", code);
        return response;
    }

    // The ad server.
    private Object flint(String op, Map<String, List<String>> q, String rawQuery) {
        String impression = p(q, "impression_value");
        if (impression != null) count("impression:" + impression + ":" + p(q, "impression_event"), 1);
        JsonObject response = new JsonObject();
        switch (op) {
            case "query": {
                JsonArray ads = arr("ads");
                String override = p(q, "ad_override");
                JsonElement ad = override != null ? find(ads, "ad_id", override)
                        : ads.size() == 0 ? null : ads.get(count("query") % ads.size());
                count("query", 1);
                // Counted too as "query:pages=<n>" when it reports n pages seen since the last ad.
                if (p(q, "pages_since_last_ad") != null) count("query:pages=" + p(q, "pages_since_last_ad"), 1);
                JsonArray reply = new JsonArray();
                if (ad != null) reply.add(ad);
                response.add("ads", reply);
                return response;
            }
            case "impression":
                return response;
            case "metric":
                count("metric:" + p(q, "metric"), p(q, "count") == null ? 1 : Integer.parseInt(p(q, "count")));
                return response;
            case "click":
                count("click:" + p(q, "click_value"), 1);
                return response;
            case "track":
                count("track:" + rawQuery, 1);
                return response;
            default:
                return null;
        }
    }

    // Static files by name (config.json, services.json, ...) and uploaded images, with ETag and
    // Last-Modified so that a conditional request gets 304.
    private void file(HttpExchange ex, String name) throws IOException {
        JsonElement seeded = state.getAsJsonObject("files").get(name);
        byte[] body = seeded == null ? uploads.get(name)
                : (seeded.isJsonPrimitive() ? seeded.getAsString() : seeded.toString()).getBytes(StandardCharsets.UTF_8);
        // Images and other binary files lie in files/ beside the seed.
        Path stored = seedFile.resolveSibling("files").resolve(name).normalize();
        if (body == null && stored.startsWith(seedFile.resolveSibling("files")) && Files.isRegularFile(stored)) {
            body = Files.readAllBytes(stored);
        }
        // Any other image that the seed names (an item's image under images/, an avatar) is one
        // small plain placeholder image; any audio it names (under audio/), one short silent clip.
        boolean placeholder = body == null && name.matches(".+\\.(png|jpg|mp3)") && state.toString().contains("/" + name + "\"");
        if (placeholder) body = Files.readAllBytes(seedFile.resolveSibling("files").resolve(name.endsWith(".mp3") ? "placeholder.mp3" : "placeholder.png"));
        if (body == null) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        count("file:" + name, 1);
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", lastModified);
        String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (etag.equals(ifNoneMatch) || (ifNoneMatch == null && lastModified.equals(ifModifiedSince))) {
            send(ex, 304, null, new byte[0]);
        } else {
            String type = name.endsWith(".json") ? "application/json" : placeholder && !name.endsWith(".mp3") ? "image/png" : URLConnection.guessContentTypeFromName(name);
            send(ex, 200, type, body);
        }
    }

    private String shorten(String url) {
        for (Map.Entry<String, String> e : shortUrls.entrySet()) {
            if (e.getValue().equals(url)) return base + "/s/" + e.getKey();
        }
        String code = Integer.toString(shortUrls.size() + 1, 36);
        shortUrls.put(code, url);
        return base + "/s/" + code;
    }

    private JsonArray likes(String oid) {
        JsonObject likes = state.getAsJsonObject("likes");
        if (!likes.has(oid)) likes.add(oid, new JsonArray());
        return likes.getAsJsonArray(oid);
    }

    private JsonObject findItem(String key, String value) {
        for (JsonElement s : arr("sections")) {
            JsonObject item = find(s.getAsJsonObject().getAsJsonArray("items"), key, value);
            if (item != null) return item;
        }
        return null;
    }

    /**
     * The section that holds the item at the URL of a resolve section id (resolve/flipboard/ and then
     * "url/" and the URL, encoded, all encoded again). The seed's URLs are on this server's port, which a
     * link written before the start can't know, so the URL's path and query decide.
     */
    private JsonObject resolve(String id) {
        String path = URLDecoder.decode(id.substring(id.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
        URI url = URI.create(URLDecoder.decode(path.substring(path.indexOf('/') + 1), StandardCharsets.UTF_8).replace(" ", "%20"));
        for (JsonElement section : arr("sections")) {
            for (JsonElement item : section.getAsJsonObject().has("items") ? section.getAsJsonObject().getAsJsonArray("items") : new JsonArray()) {
                URI source = item.getAsJsonObject().has("sourceURL") ? URI.create(str(item, "sourceURL")) : null;
                if (source != null && Objects.equals(source.getPath(), url.getPath()) && Objects.equals(source.getQuery(), url.getQuery())) return section.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        if (array != null) {
            for (JsonElement e : array) {
                if (value != null && value.equals(str(e, key))) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonArray arr(String key) {
        return state.getAsJsonArray(key);
    }

    private static String str(JsonElement e, String key) {
        JsonElement v = e.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    private static JsonObject result(boolean success, String result) {
        JsonObject response = new JsonObject();
        response.addProperty("success", success);
        response.addProperty("code", 200);
        response.addProperty("result", result);
        return response;
    }

    private static JsonObject fail(String message) {
        JsonObject response = result(false, null);
        response.addProperty("errormessage", message);
        return response;
    }

    private static JsonObject boards(JsonArray results) {
        JsonObject response = new JsonObject();
        response.addProperty("success", true);
        response.add("results", results);
        return response;
    }

    private void count(String key, int by) {
        counts.merge(key, by, Integer::sum);
    }

    private static String p(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
