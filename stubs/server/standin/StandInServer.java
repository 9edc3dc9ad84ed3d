package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the photo-sharing service's web server (www.instagram.com, its API host and its
 * media CDN), which cannot be reached here. A plain JDK HTTP server on 127.0.0.1 (port 18080 by
 * default) that answers, under the base path {@code /ig/}, what the app fetches:
 * <ul>
 * <li>{@code /ig/{p|tv|reel}/CODE/?__a=1} the post JSON ({@code graphql.shortcode_media}), fetched
 * by DownloadTask when logged in;</li>
 * <li>{@code /ig/{p|tv|reel}/CODE/embed/captioned/} the embed page, HTML whose script passes
 * {@code {"shortcode_media":...}} to {@code window.__additionalDataLoaded('extra', ...)}, fetched
 * when logged out;</li>
 * <li>{@code /ig/api/v1/users/ID/info/} the profile info read by InstagramLinks.fetchProfileInfo;</li>
 * <li>{@code /ig/api/v1/media/ID/info/} a story or highlight item ({@code items[0]} with
 * {@code taken_at}, {@code user}, {@code image_versions2} and, for a video, {@code video_versions}),
 * fetched by DownloadTask; served from the folder named by the media id (an {@code _OWNER} suffix
 * is dropped) and only to a request that carries the {@code sessionid} cookie;</li>
 * <li>{@code /ig/USERNAME/?__a=1} (or any path under {@code /ig/USERNAME/}) the profile JSON read
 * by InstagramLinks.downloadProfilePicture;</li>
 * <li>{@code /ig/media/CODE/N.jpg|mp4} the media bytes and {@code /ig/profile_pic/USERNAME} the
 * profile picture.</li>
 * </ul>
 * Everything is built from a posts folder: one sub-folder per post code holding its items
 * {@code 1.jpg}, {@code 2.mp4}, ... (numbered in post order; jpg/jpeg/png are photos, mp4 is a
 * video), an optional {@code profile.jpg}, and {@code post.properties} (UTF-8) with the keys
 * {@code owner}, {@code full_name}, {@code id}, {@code caption} and {@code taken_at} (epoch
 * seconds). The profile picture of a user is the {@code profile.jpg}, else the first photo, of the
 * first post (by code) that user owns. Unknown codes, users, ids and files get 404. Every answer
 * carries {@code Cache-Control: no-store} and a {@code Content-Length}; JSON is sent as
 * {@code application/json}.
 * <p>
 * Start: {@link #start(File, int)} / {@link #stop()} from a test or the start command. The app is
 * pointed here by the resource overlay {@code stubs/res/values/urls.xml}, whose base
 * {@code http://127.0.0.1:18080/ig/} is exactly as long as {@code https://www.instagram.com/}.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 18080;
    public static final String BASE_PATH = "/ig/";

    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9_\\-]{1,45}");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._]{1,30}");
    private static final Pattern ITEM = Pattern.compile("(\\d{1,2})\\.(jpg|jpeg|png|mp4)");

    private static HttpServer server;
    private static ExecutorService executor;
    private static volatile File postsFolder;

    private StandInServer() {
    }

    public static synchronized void start(File posts) throws IOException {
        start(posts, DEFAULT_PORT);
    }

    /**
     * Starts the server once per JVM. When it is already running, only the posts folder is
     * switched, so several tests can share one server with their own folders.
     */
    public static synchronized void start(File posts, int port) throws IOException {
        postsFolder = posts;
        if (server != null) {
            return;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", new Handler());
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * The base the overlay's URL strings point at, e.g. {@code http://127.0.0.1:18080/ig/}.
     */
    public static synchronized String baseUrl() {
        int port = server != null ? server.getAddress().getPort() : DEFAULT_PORT;
        return "http://127.0.0.1:" + port + BASE_PATH;
    }

    private static final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        }
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(BASE_PATH)) {
            notFound(exchange);
            return;
        }
        List<String> seg = new ArrayList<>();
        for (String s : path.substring(BASE_PATH.length()).split("/")) {
            if (!s.isEmpty()) seg.add(s);
        }
        if (seg.isEmpty()) {
            notFound(exchange);
            return;
        }
        String first = seg.get(0);
        if ((first.equals("p") || first.equals("tv") || first.equals("reel")) && seg.size() >= 2) {
            Post post = Post.load(seg.get(1));
            if (post == null) {
                notFound(exchange);
            } else if (seg.size() >= 3 && seg.get(2).equals("embed")) {
                send(exchange, 200, "text/html; charset=utf-8", embedPage(post).getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, "{\"graphql\":{\"shortcode_media\":" + mediaJson(post) + "}}");
            }
        } else if (first.equals("api")) {
            // api/v1/users/ID/info/
            if (seg.size() == 5 && seg.get(1).equals("v1") && seg.get(2).equals("users") && seg.get(4).equals("info")) {
                Post post = Post.firstWhere("id", seg.get(3));
                if (post == null) {
                    notFound(exchange);
                } else {
                    String pic = profilePicUrl(post.owner);
                    sendJson(exchange, "{\"user\":{\"username\":" + q(post.owner)
                            + ",\"full_name\":" + q(post.fullName)
                            + ",\"hd_profile_pic_versions\":[{\"width\":320,\"height\":320,\"url\":" + q(pic) + "}]"
                            + ",\"profile_pic_url\":" + q(pic)
                            + "}}");
                }
            } else if (seg.size() == 5 && seg.get(1).equals("v1") && seg.get(2).equals("media") && seg.get(4).equals("info")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                Post post = Post.load(seg.get(3).split("_")[0]);
                if (cookie == null || !cookie.contains("sessionid")) {
                    send(exchange, 403, "application/json; charset=utf-8", "{\"message\":\"login_required\"}".getBytes(StandardCharsets.UTF_8));
                } else if (post == null) {
                    notFound(exchange);
                } else {
                    File item = post.items.get(0);
                    String url = q(mediaUrl(post, item));
                    sendJson(exchange, "{\"items\":[{\"taken_at\":" + post.takenAt
                            + ",\"user\":{\"pk\":" + q(post.id) + ",\"username\":" + q(post.owner)
                            + ",\"full_name\":" + q(post.fullName) + ",\"profile_pic_url\":" + q(profilePicUrl(post.owner)) + "}"
                            + (isVideo(item) ? ",\"video_versions\":[{\"url\":" + url + "}]" : "")
                            + ",\"image_versions2\":{\"candidates\":[{\"url\":" + url + "}]}}]}");
                }
            } else {
                notFound(exchange);
            }
        } else if (first.equals("media")) {
            sendFile(exchange, seg.size() == 3 ? mediaFile(seg.get(1), seg.get(2)) : null);
        } else if (first.equals("profile_pic")) {
            sendFile(exchange, seg.size() == 2 ? profilePicture(seg.get(1)) : null);
        } else if (first.equals("stories") || first.equals("s")) {
            notFound(exchange);
        } else {
            // USERNAME/?__a=1 and the feed variants: the profile JSON by username
            Post post = USERNAME.matcher(first).matches() ? Post.firstWhere("owner", first) : null;
            if (post == null) {
                notFound(exchange);
            } else {
                String pic = profilePicUrl(post.owner);
                sendJson(exchange, "{\"graphql\":{\"user\":{\"id\":" + q(post.id)
                        + ",\"username\":" + q(post.owner)
                        + ",\"full_name\":" + q(post.fullName)
                        + ",\"profile_pic_url\":" + q(pic)
                        + ",\"profile_pic_url_hd\":" + q(pic)
                        + "}}}");
            }
        }
    }

    /**
     * The media object in the service's public web shape: a carousel (GraphSidecar) lists its
     * items under edge_sidecar_to_children; a single item is a GraphImage or GraphVideo itself.
     */
    static String mediaJson(Post post) {
        StringBuilder sb = new StringBuilder("{");
        File firstItem = post.items.get(0);
        if (post.items.size() > 1) {
            // The carousel itself shows its first item.
            sb.append("\"__typename\":\"GraphSidecar\",");
            sb.append(itemFields(post, firstItem, false)).append(',');
        } else {
            sb.append(itemFields(post, firstItem, true)).append(',');
        }
        sb.append("\"shortcode\":").append(q(post.code)).append(',');
        sb.append("\"taken_at_timestamp\":").append(post.takenAt).append(',');
        sb.append("\"owner\":{\"id\":").append(q(post.id))
                .append(",\"username\":").append(q(post.owner))
                .append(",\"full_name\":").append(q(post.fullName))
                .append(",\"profile_pic_url\":").append(q(profilePicUrl(post.owner))).append("},");
        sb.append("\"edge_media_to_caption\":{\"edges\":[");
        if (!post.caption.isEmpty()) {
            sb.append("{\"node\":{\"text\":").append(q(post.caption)).append("}}");
        }
        sb.append("]}");
        if (post.items.size() > 1) {
            sb.append(",\"edge_sidecar_to_children\":{\"edges\":[");
            for (int i = 0; i < post.items.size(); i++) {
                if (i > 0) sb.append(',');
                File item = post.items.get(i);
                sb.append("{\"node\":{").append(itemFields(post, item, true)).append("}}");
            }
            sb.append("]}");
        }
        return sb.append('}').toString();
    }

    private static String itemFields(Post post, File item, boolean withTypename) {
        boolean video = isVideo(item);
        String url = mediaUrl(post, item);
        StringBuilder sb = new StringBuilder();
        if (withTypename) {
            sb.append("\"__typename\":").append(q(video ? "GraphVideo" : "GraphImage")).append(',');
        }
        // No poster frame is made for a video: its display_url is the video itself.
        sb.append("\"display_url\":").append(q(url)).append(',');
        sb.append("\"is_video\":").append(video);
        if (video) {
            sb.append(",\"video_url\":").append(q(url));
        }
        return sb.toString();
    }

    /**
     * The embed page: the media JSON travels in a script, as on the service's embed page.
     */
    static String embedPage(Post post) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>@" + html(post.owner) + "</title></head>\n"
                + "<body><div class=\"Embed\" data-media-shortcode=\"" + html(post.code) + "\">"
                + "<a class=\"Username\">" + html(post.owner) + "</a>"
                + "<div class=\"Caption\">" + html(post.caption) + "</div></div>\n"
                + "<script type=\"text/javascript\">window.__additionalDataLoaded('extra',{\"shortcode_media\":"
                + mediaJson(post) + "});</script>\n</body></html>\n";
    }

    private static String mediaUrl(Post post, File item) {
        return baseUrl() + "media/" + post.code + "/" + item.getName();
    }

    private static String profilePicUrl(String username) {
        return baseUrl() + "profile_pic/" + username;
    }

    private static File mediaFile(String code, String name) {
        if (!CODE.matcher(code).matches() || !ITEM.matcher(name).matches()) return null;
        File file = new File(new File(postsFolder, code), name);
        return file.isFile() ? file : null;
    }

    private static File profilePicture(String username) throws IOException {
        if (!USERNAME.matcher(username).matches()) return null;
        Post post = Post.firstWhere("owner", username);
        if (post == null) return null;
        File profile = new File(post.folder, "profile.jpg");
        if (profile.isFile()) return profile;
        for (File item : post.items) {
            if (!isVideo(item)) return item;
        }
        return null;
    }

    private static boolean isVideo(File item) {
        return item.getName().endsWith(".mp4");
    }

    private static int itemNumber(File item) {
        Matcher m = ITEM.matcher(item.getName());
        return m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * One post folder read from disk on every request, so edits to the folder show at once.
     */
    static final class Post {
        final File folder;
        final String code, owner, fullName, id, caption;
        final long takenAt;
        final List<File> items;

        private Post(File folder, Properties p, List<File> items) {
            this.folder = folder;
            this.code = folder.getName();
            this.owner = p.getProperty("owner", "");
            this.fullName = p.getProperty("full_name", "");
            this.id = p.getProperty("id", "");
            this.caption = p.getProperty("caption", "");
            this.takenAt = Long.parseLong(p.getProperty("taken_at", "0").trim());
            this.items = items;
        }

        static Post load(String code) throws IOException {
            if (!CODE.matcher(code).matches()) return null;
            File folder = new File(postsFolder, code);
            File props = new File(folder, "post.properties");
            if (!props.isFile()) return null;
            Properties p = new Properties();
            try (Reader r = new InputStreamReader(new FileInputStream(props), StandardCharsets.UTF_8)) {
                p.load(r);
            }
            List<File> items = new ArrayList<>();
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && ITEM.matcher(f.getName()).matches()) items.add(f);
                }
            }
            if (items.isEmpty()) return null;
            items.sort((a, b) -> Integer.compare(itemNumber(a), itemNumber(b)));
            return new Post(folder, p, items);
        }

        /**
         * The first post, by code, whose property {@code key} equals {@code value}.
         */
        static Post firstWhere(String key, String value) throws IOException {
            File folder = postsFolder;
            String[] codes = folder == null ? null : folder.list();
            if (codes == null) return null;
            Arrays.sort(codes);
            for (String code : codes) {
                Post post = load(code);
                if (post == null) continue;
                String v = key.equals("id") ? post.id : post.owner;
                if (v.equals(value)) return post;
            }
            return null;
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A null file is answered 404. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            notFound(exchange);
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // A fixed length makes the JDK server send Content-Length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A JSON string literal. '<', '>' and '&' are escaped too, so the JSON can sit in a script.
     */
    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
