// Stand-in for the Firebase Realtime Database SDK (not served here): an in-memory tree per process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Keeps all data in one in-memory tree for the process, seeded from the /firebase-seed.json class
 * resource, and never syncs with a server or persists to disk, unlike the SDK.
 */
public class FirebaseDatabase {
    /**
     * Only 0 and positive keys of up to nine digits count as integers here, where the SDK also
     * orders negative keys and ten-digit keys that fit a 32-bit int by numeric value.
     */
    private static final Pattern INTEGER_KEY = Pattern.compile("0|[1-9][0-9]{0,8}");
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    // Integer keys first, by value; then the others as strings, so push keys sort by time.
    static final Comparator<String> KEYS = (a, b) -> {
        boolean aInteger = INTEGER_KEY.matcher(a).matches();
        boolean bInteger = INTEGER_KEY.matcher(b).matches();
        if (aInteger && bInteger) {
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        }
        return aInteger != bInteger ? (aInteger ? -1 : 1) : a.compareTo(b);
    };
    private static FirebaseDatabase instance;

    // Maps in the tree are copied on write and never changed afterwards, so snapshots can share them.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.root = normalise(readSeed());
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized void write(List<String> path, Object value) {
        Object before = root;
        root = put(root, path, 0, normalise(value));
        for (Registration registration : registrations) {
            registration.changed(at(before, registration.path), at(root, registration.path));
        }
    }

    synchronized void listen(List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
        Registration registration = new Registration(path, valueListener, childListener);
        registrations.add(registration);
        Object now = at(root, path);
        if (valueListener != null) {
            registration.post(() -> valueListener.onDataChange(new DataSnapshot(lastKey(path), now)));
        } else {
            registration.changed(null, now);
        }
    }

    synchronized void readOnce(List<String> path, ValueEventListener listener) {
        Object now = at(root, path);
        new Registration(path, listener, null).post(() -> listener.onDataChange(new DataSnapshot(lastKey(path), now)));
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.path.equals(path) && (registration.valueListener == listener || registration.childListener == listener)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    // 8 characters of time and 12 random ones; within one millisecond the random part counts up.
    synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i--] = 0;
            }
            if (i >= 0) {
                lastRandom[i]++;
            }
        } else {
            for (int i = 0; i < lastRandom.length; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) {
            id[i] = PUSH_CHARS.charAt((int) (now & 63));
        }
        for (int i = 0; i < lastRandom.length; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(id);
    }

    /**
     * Accepts any characters in a key, where the SDK rejects paths containing '.', '#', '$', '['
     * or ']'.
     */
    static List<String> append(List<String> path, String subPath) {
        List<String> result = new ArrayList<>(path);
        for (String key : subPath.split("/")) {
            if (!key.isEmpty()) {
                result.add(key);
            }
        }
        return result;
    }

    static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        if (value == null && !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEYS);
        copy.putAll(children(node));
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    // Stored values: String, Boolean, Long, Double and sorted maps; empty maps and nulls are left out.
    private static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 1e15 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<?, ?> entries;
        if (value instanceof Map) {
            entries = (Map<?, ?>) value;
        } else if (value instanceof List) {
            Map<String, Object> indexed = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                indexed.put(String.valueOf(i), list.get(i));
            }
            entries = indexed;
        } else {
            entries = beanToMap(value);
        }
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        for (Map.Entry<?, ?> entry : entries.entrySet()) {
            Object child = normalise(entry.getValue());
            if (child != null) {
                map.put(String.valueOf(entry.getKey()), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Reads only public getters, where the SDK also stores public fields and honours annotations
     * such as Exclude and PropertyName.
     */
    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> properties = new HashMap<>();
        try {
            for (Method getter : bean.getClass().getMethods()) {
                String name = getter.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && getter.getReturnType() == boolean.class ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || getter.getParameterTypes().length > 0
                        || Modifier.isStatic(getter.getModifiers()) || getter.getDeclaringClass() == Object.class) {
                    continue;
                }
                getter.setAccessible(true);
                properties.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), getter.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't store " + bean.getClass().getName(), e);
        }
        if (properties.isEmpty()) {
            throw new IllegalArgumentException("No properties to store in " + bean.getClass().getName());
        }
        return properties;
    }

    private static Object readSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return fromJson(new JSONObject(out.toString("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("Can't read /firebase-seed.json", e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;

        Registration(List<String> path, ValueEventListener valueListener, ChildEventListener childListener) {
            this.path = path;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        void changed(Object before, Object after) {
            if (Objects.equals(before, after)) {
                return;
            }
            if (valueListener != null) {
                post(() -> valueListener.onDataChange(new DataSnapshot(lastKey(path), after)));
                return;
            }
            Map<String, Object> old = children(before);
            Map<String, Object> now = children(after);
            for (Map.Entry<String, Object> entry : old.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    post(() -> childListener.onChildRemoved(snapshot));
                }
            }
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                if (!old.containsKey(entry.getKey())) {
                    post(() -> childListener.onChildAdded(snapshot));
                } else if (!old.get(entry.getKey()).equals(entry.getValue())) {
                    post(() -> childListener.onChildChanged(snapshot));
                }
            }
        }

        void post(Runnable call) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) {
                    call.run();
                }
            });
        }
    }
}
