// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not served).
// Keeps the whole tree in one JSON file (system property "radiocent.firebase.file", else
// radiocent-firebase.json under java.io.tmpdir), so every run of the app shares it; value listeners
// are called on the main thread, like the real SDK does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike the real SDK, which syncs with a server, each update here rereads the whole file, merges
 * the children, rewrites the file and posts new values only to the listeners registered on this
 * instance whose value changed. A change written to the file by another run of the app reaches no
 * listener until that listener registers again, whereas the real SDK pushes other clients' writes
 * to every listener.
 */
public class FirebaseDatabase {

    private static final String TAG = "FirebaseDatabase";

    /** Keys that are whole numbers (list indices) come first in numeric order, then the rest by name. */
    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = index(a);
            Integer y = index(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** Like the real SDK, a failed write is not reported to the caller. */
    synchronized void update(List<String> base, Map<String, Object> children) {
        Map<String, Object> before;
        Map<String, Object> after;
        try {
            before = read();
            after = read();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read " + file(), e);
            return;
        }
        for (Map.Entry<String, Object> e : children.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(split(e.getKey()));
            put(after, path, 0, toTree(e.getValue()));
        }
        try {
            OutputStream out = new FileOutputStream(file());
            try {
                out.write(new JSONObject(after).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file(), e);
            return;
        }
        for (Listener l : listeners) {
            Object value = valueAt(after, l.path);
            Object old = valueAt(before, l.path);
            if (value == null ? old != null : !value.equals(old)) deliver(l.listener, value);
        }
    }

    synchronized void listen(List<String> path, final ValueEventListener listener) {
        try {
            deliver(listener, valueAt(read(), path));
            listeners.add(new Listener(path, listener));
        } catch (final IOException | JSONException e) {
            // The real SDK calls onCancelled when the server refuses the listener, for example by
            // its security rules; here it is called when the file cannot be read or parsed, and
            // the listener is then not kept.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(new DatabaseError(e.toString()));
                }
            });
        }
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    private void deliver(final ValueEventListener listener, final Object value) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    private static File file() {
        String name = System.getProperty("radiocent.firebase.file");
        return name != null ? new File(name) : new File(System.getProperty("java.io.tmpdir"), "radiocent-firebase.json");
    }

    private static Map<String, Object> read() throws IOException, JSONException {
        File file = file();
        if (!file.exists()) return new TreeMap<>(KEY_ORDER);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        } finally {
            in.close();
        }
        return fromJson(new JSONObject(bytes.toString("UTF-8")));
    }

    private static Map<String, Object> fromJson(JSONObject json) throws JSONException {
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            node.put(key, value instanceof JSONObject ? fromJson((JSONObject) value) : value);
        }
        return node;
    }

    /** A list becomes a node keyed by index; an empty list means "no value", as in Firebase. */
    private static Object toTree(Object value) {
        if (!(value instanceof List)) return value;
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        List<?> list = (List<?>) value;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null) node.put(String.valueOf(i), list.get(i));
        }
        return node.isEmpty() ? null : node;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> node, List<String> path, int i, Object value) {
        String key = path.get(i);
        if (i == path.size() - 1) {
            if (value == null) node.remove(key); else node.put(key, value);
            return;
        }
        Object child = node.get(key);
        Map<String, Object> sub = child instanceof Map ? (Map<String, Object>) child : new TreeMap<String, Object>(KEY_ORDER);
        put(sub, path, i + 1, value);
        if (sub.isEmpty()) node.remove(key); else node.put(key, sub);
    }

    private static Object valueAt(Map<String, Object> tree, List<String> path) {
        Object node = tree.isEmpty() ? null : tree;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Integer index(String key) {
        try {
            return key.matches("0|-?[1-9][0-9]*") ? Integer.valueOf(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static class Listener {
        final List<String> path;
        final ValueEventListener listener;

        Listener(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
