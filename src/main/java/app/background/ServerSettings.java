/*
 * Holds one server entry (display name, host and application) and stores it as JSON with the keys
 * "n", "h" and "a", each value URL-encoded in UTF-8. fromJson and parseList rebuild entries
 * through readJson. toJsonString and toJsonArray write them through toJson. parseList also returns
 * the entries sorted by name.
 */
package app.background;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.ArrayUtils;

public class ServerSettings {
    private String name;
    private String host;
    private String application;

    public ServerSettings() {
    }

    public ServerSettings(ServerSettings servers) {
        this.setName(servers.getName());
        this.setHost(servers.getHost());
        this.setApplication(servers.getApplication());
    }

    /**
     * Returns null for text that is not a JSON object; missing keys leave the matching fields
     * null.
     */
    public static ServerSettings fromJson(String data) {
        ServerSettings server = null;
        try {
            JSONObject obj = new JSONObject(data);
            server = new ServerSettings();
            server.readJson(obj);
        } catch (JSONException e) {
            Log.e("ServerSettings", e.toString());
            return null;
        }
        return server;
    }

    private JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            // URLEncoder.encode rejects null, so all three fields must be set; spaces become "+",
            // e.g. "Main Server" is stored as "Main+Server", and readJson decodes it back.
            object.put("n", URLEncoder.encode(getName(), "UTF8"));
            object.put("h", URLEncoder.encode(getHost(), "UTF8"));
            object.put("a", URLEncoder.encode(getApplication(), "UTF8"));
            return object;
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e("ServerSettings", e.toString());
        }
        return null;
    }

    private static String nameOf(ServerSettings s) {
        return s.getName();
    }

    /**
     * The catch only logs, so entries read before a JSON error are kept. A malformed element or a
     * non-object element ends the reading at that point, and input that cannot be parsed at all
     * gives an empty list.
     */
    public static List<ServerSettings> parseList(String data) {
        List<ServerSettings> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                if (json != null) {
                    ServerSettings item = new ServerSettings();
                    item.readJson(json);
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            Log.e("ServerSettings", e.toString());
        }

        list = ArrayUtils.sortBy(list, ServerSettings::nameOf);
        return list;
    }

    public static String toJsonArray(List<ServerSettings> list) {
        JSONArray arr = new JSONArray();
        for (ServerSettings p : list) {
            JSONObject itemJson = p.toJson();
            // Entries whose encoding fails produce null and are left out of the array.
            if (itemJson != null) {
                arr.put(itemJson);
            }
        }
        return arr.toString();
    }

    /**
     * Only keys that are present overwrite fields, so an absent key leaves its field unchanged.
     */
    private void readJson(JSONObject json) throws JSONException {
        try {
            if (json.has("n")) {
                setName(URLDecoder.decode(json.getString("n"), "UTF8"));
            }
            if (json.has("h")) {
                setHost(URLDecoder.decode(json.getString("h"), "UTF8"));
            }
            if (json.has("a")) {
                setApplication(URLDecoder.decode(json.getString("a"), "UTF8"));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("ServerSettings", e.toString());
        }
    }

    public String getApplication() {
        return this.application;
    }

    public String getHost() {
        return this.host;
    }

    public String getName() {
        return this.name;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toJsonString() {
        JSONObject json = toJson();
        // null here means toJson failed to encode the entry.
        if (json == null)
            return null;
        return json.toString();
    }

    @Override
    public String toString() {
        // Returns the name alone, which is null when no name is set.
        return getName();
    }
}
