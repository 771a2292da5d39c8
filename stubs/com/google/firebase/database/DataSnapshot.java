// Stand-in for the Firebase Realtime Database SDK's snapshot: an unchanging node of the in-memory tree.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Wraps a node of the process's in-memory tree rather than data received from Firebase servers.
 */
public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * Gives a TreeMap for every node and never a List, where the SDK gives a List for a node whose
     * keys look like array indices.
     */
    public Object getValue() {
        return copy(node);
    }

    /**
     * A value it can't convert raises IllegalArgumentException here, where the SDK throws
     * DatabaseException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) convert(node, type);
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        List<String> keys = FirebaseDatabase.append(new ArrayList<String>(), path);
        return new DataSnapshot(keys.isEmpty() ? key : FirebaseDatabase.lastKey(keys), FirebaseDatabase.at(node, keys));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(node).entrySet()) {
            children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.children(node).size();
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    // Tree maps are shared and never changed, so callers get their own copies.
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(FirebaseDatabase.KEYS);
        for (Map.Entry<String, Object> entry : FirebaseDatabase.children(value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || type.isInstance(value) && !(value instanceof Map)
                || type == boolean.class && value instanceof Boolean) {
            return copy(value);
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Long.class || type == long.class) {
                return number.longValue();
            } else if (type == Integer.class || type == int.class) {
                return number.intValue();
            } else if (type == Double.class || type == double.class) {
                return number.doubleValue();
            }
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + value.getClass().getSimpleName() + " to " + type.getName());
        }
        Map<String, Object> map = (Map<String, Object>) value;
        if (Map.class.isAssignableFrom(type)) {
            Map<String, Object> copy = (Map<String, Object>) copy(map);
            return type.isInstance(copy) ? copy : new HashMap<>(copy);
        }
        return toBean(map, type);
    }

    /**
     * Matches keys to setters and fields by name only and silently skips keys with no match, where
     * the SDK also honours annotations such as PropertyName and logs a warning for a key it can't
     * place.
     */
    private static Object toBean(Map<String, Object> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String name = entry.getKey();
                Method setter = findSetter(type, "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, name);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't convert to " + type.getName(), e);
        }
    }

    private static Method findSetter(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(name) && !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    return field;
                }
            }
        }
        return null;
    }
}
