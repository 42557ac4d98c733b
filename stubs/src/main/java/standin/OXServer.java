// Stand-in for the OX groupware server, a host that can't be had here. In memory, it serves the
// subset of the OX HTTP API that the connector calls (shared/ox-http-api.md), bound to the settings'
// address, and its UDP side: it takes the listeners' registrations on the multicast group and sends
// each registered listener a notification when an item of a user changes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OXServer {

    private static final Logger log = Logger.getLogger("standin.ox");
    private static final String SEP = "\u0001";
    /** The OX module numbers, and each module's folder under a user's private folder. */
    private static final String[] MODULES = {"", "tasks", "calendar", "contacts"};

    private static class User {
        String name;
        String password;
        long oxId;
    }

    private static class Item {
        int id;
        int folder;
        long created;
        long modified;
        long deleted;
        JSONObject data;
    }

    private final Properties settings;
    private final Map<String, User> users = new HashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final Map<String, String> secrets = new HashMap<String, String>();
    private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    private final Set<InetSocketAddress> listeners = ConcurrentHashMap.newKeySet();
    private final TimeZone timeZone;
    private HttpServer http;
    private MulticastSocket multicast;
    private int nextId = 1000;
    private long lastTime;

    /**
     * Settings: ox.address, ox.port, ox.users (name:password:oxId, comma separated), ox.timezone,
     * ox.context, and for the UDP side ox.multicastGroup and ox.multicastPort.
     */
    public OXServer(Properties settings) {
        this.settings = settings;
        for (String entry : settings.getProperty("ox.users", "").split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts.length == 3) {
                User user = new User();
                user.name = parts[0];
                user.password = parts[1];
                user.oxId = Long.parseLong(parts[2]);
                users.put(user.name, user);
            }
        }
        timeZone = TimeZone.getTimeZone(settings.getProperty("ox.timezone", "UTC"));
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        new OXServer(settings).start();
    }

    public void start() throws Exception {
        InetAddress address = InetAddress.getByName(settings.getProperty("ox.address", "127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(settings.getProperty("ox.port"))), 0);
        http.createContext("/ajax/", this::handle);
        http.start();
        log.info("OX stand-in serving http://" + address.getHostAddress() + ":" + http.getAddress().getPort() + "/ajax");
        String group = settings.getProperty("ox.multicastGroup");
        if (group != null) {
            multicast = new MulticastSocket(Integer.parseInt(settings.getProperty("ox.multicastPort")));
            multicast.joinGroup(InetAddress.getByName(group));
            Thread reader = new Thread(this::readRegistrations, "OX-registrations");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public void stop() {
        http.stop(0);
        if (multicast != null) {
            multicast.close();
        }
    }

    private void readRegistrations() {
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                multicast.receive(packet);
                String[] fields = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).split(SEP);
                if (fields.length >= 5 && fields[0].equals("1337") && fields[2].equals("4")) {
                    InetSocketAddress listener = new InetSocketAddress(fields[3], Integer.parseInt(fields[4]));
                    if (listeners.add(listener)) {
                        log.info("Registered the listener " + listener);
                    }
                }
            }
        } catch (Exception e) {
            log.info("Registration reader stopped: " + e.getMessage());
        }
    }

    private void notifyListeners(User user, int folder, int module) {
        String request = "3" + SEP + folder + SEP + module + SEP + settings.getProperty("ox.context", "1") + SEP + user.oxId + SEP;
        byte[] data = ("1337" + SEP + request.length() + SEP + request).getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            for (InetSocketAddress listener : listeners) {
                socket.send(new DatagramPacket(data, data.length, listener));
                log.info("Notified " + listener + " of a change in folder " + folder + " of user " + user.oxId);
            }
        } catch (Exception e) {
            log.error("Unable to notify the listeners", e);
        }
    }

    private long tick() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static int folderOf(User user, int module) {
        return (int) user.oxId * 100 + module;
    }

    private void handle(HttpExchange exchange) {
        JSONObject reply;
        Map<String, String> params = new HashMap<String, String>();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            readForm(exchange.getRequestURI().getRawQuery(), params);
            String path = exchange.getRequestURI().getPath().substring("/ajax/".length());
            synchronized (this) {
                reply = answer(exchange, path, params, body);
            }
        } catch (Exception e) {
            reply = new JSONObject().put("error", String.valueOf(e.getMessage()));
        }
        try {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            log.error("Unable to answer", e);
        }
    }

    private JSONObject answer(HttpExchange exchange, String path, Map<String, String> params, String body) throws Exception {
        String action = params.get("action");
        if (path.equals("login")) {
            if ("login".equals(action)) {
                readForm(body, params);
                User user = users.get(params.get("name"));
                if (user == null || !user.password.equals(params.get("password"))) {
                    throw new Exception("Invalid credentials");
                }
                String session = UUID.randomUUID().toString().replace("-", "");
                String secret = UUID.randomUUID().toString().replace("-", "");
                sessions.put(session, user);
                secrets.put(session, secret);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID() + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "oxsecret=" + secret + "; Path=/");
                return new JSONObject().put("session", session);
            }
            if ("logout".equals(action)) {
                sessions.remove(params.get("session"));
                secrets.remove(params.get("session"));
                return new JSONObject();
            }
        }
        String session = params.get("session");
        User user = sessions.get(session);
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (user == null || cookies == null || !cookies.contains("oxsecret=" + secrets.get(session))) {
            throw new Exception("Session expired");
        }
        if (path.startsWith("config/")) {
            return data(config(user, path.substring("config/".length())), 0);
        }
        if (path.equals("folders")) {
            return folders(user, action, params, body);
        }
        for (int module = 1; module < MODULES.length; module++) {
            if (path.equals(MODULES[module])) {
                return items(user, module, action, params, body);
            }
        }
        throw new Exception("Unknown call " + path);
    }

    private static void readForm(String form, Map<String, String> params) {
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private Object config(User user, String path) throws Exception {
        if (path.equals("timezone")) {
            return timeZone.getID();
        }
        if (path.equals("currentTime")) {
            long now = System.currentTimeMillis();
            return now + timeZone.getOffset(now);
        }
        for (int module = 1; module < MODULES.length; module++) {
            if (path.equals("folder/" + MODULES[module])) {
                return folderOf(user, module);
            }
        }
        throw new Exception("Unknown config path " + path);
    }

    private JSONObject folders(User user, String action, Map<String, String> params, String body) throws Exception {
        int parent = folderOf(user, 0);
        JSONArray rows = new JSONArray();
        if ("root".equals(action)) {
            rows.put(new JSONArray().put(parent).put("private"));
        } else if ("list".equals(action)) {
            if (Integer.parseInt(params.get("parent")) != parent) {
                throw new Exception("Folder not found");
            }
            for (int module = 1; module < MODULES.length; module++) {
                rows.put(new JSONArray().put(folderOf(user, module)).put(MODULES[module]).put(MODULES[module]));
            }
        } else if ("clear".equals(action)) {
            JSONArray ids = new JSONArray(body);
            for (int i = 0; i < ids.length(); i++) {
                int folder = ids.getInt(i);
                int module = folder - parent;
                if (module < 1 || module >= MODULES.length) {
                    rows.put(ids.get(i));
                    continue;
                }
                long now = tick();
                for (Item item : items.values()) {
                    if (item.folder == folder && item.deleted == 0) {
                        item.deleted = now;
                    }
                }
                notifyListeners(user, folder, module);
            }
        } else {
            throw new Exception("Unknown action " + action);
        }
        return data(rows, 0);
    }

    private Item item(int folder, String id) throws Exception {
        Item item = items.get(Integer.valueOf(id));
        if (item == null || item.folder != folder || item.deleted != 0) {
            throw new Exception("Object " + id + " not found in folder " + folder);
        }
        return item;
    }

    private JSONObject items(User user, int module, String action, Map<String, String> params, String body) throws Exception {
        int folder = folderOf(user, module);
        JSONObject object = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        Object given = params.containsKey("folder") ? params.get("folder")
                : object.has("folder_id") ? object.get("folder_id") : object.opt("folder");
        if (given == null || !given.toString().equals(String.valueOf(folder))) {
            throw new Exception("Folder " + given + " not found");
        }
        JSONArray rows = new JSONArray();
        if ("all".equals(action)) {
            for (Item item : items.values()) {
                if (item.folder == folder && item.deleted == 0) {
                    rows.put(new JSONArray().put(item.id));
                }
            }
            return data(rows, 0);
        }
        if ("get".equals(action)) {
            Item item = item(folder, params.get("id"));
            JSONObject data = new JSONObject(item.data.toString()).put("id", item.id).put("folder_id", item.folder)
                    .put("creation_date", item.created).put("last_modified", item.modified);
            return data(data, item.modified);
        }
        if ("new".equals(action)) {
            Item item = new Item();
            item.id = nextId++;
            item.folder = folder;
            item.created = item.modified = tick();
            object.remove("folder_id");
            item.data = object;
            items.put(item.id, item);
            notifyListeners(user, folder, module);
            return data(new JSONObject().put("id", item.id), item.modified);
        }
        if ("update".equals(action)) {
            Item item = item(folder, params.get("id"));
            for (String key : object.keySet()) {
                item.data.put(key, object.get(key));
            }
            item.modified = tick();
            notifyListeners(user, folder, module);
            return data(new JSONObject(), item.modified);
        }
        if ("delete".equals(action)) {
            Item item = item(folder, object.get("id").toString());
            item.deleted = item.modified = tick();
            notifyListeners(user, folder, module);
            return data(rows, item.deleted);
        }
        if ("updates".equals(action)) {
            long since = Long.parseLong(params.get("timestamp"));
            long timestamp = since;
            for (Item item : items.values()) {
                if (item.folder == folder && item.modified > since) {
                    rows.put(item.deleted != 0 ? (Object) item.id
                            : new JSONArray().put(item.id).put(item.created).put(item.modified));
                    timestamp = Math.max(timestamp, item.modified);
                }
            }
            return data(rows, timestamp);
        }
        if ("search".equals(action)) {
            for (Item item : items.values()) {
                if (item.folder == folder && item.deleted == 0
                        && matches(object, item.data, "first_name") && matches(object, item.data, "last_name")) {
                    rows.put(new JSONArray().put(item.id));
                }
            }
            return data(rows, 0);
        }
        throw new Exception("Unknown action " + action);
    }

    private static boolean matches(JSONObject search, JSONObject data, String key) {
        return !search.has(key) || search.get(key).toString().equals(data.optString(key, null));
    }

    private static JSONObject data(Object data, long timestamp) {
        return new JSONObject().put("data", data).put("timestamp", timestamp);
    }
}
