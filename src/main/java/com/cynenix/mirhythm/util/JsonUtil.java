/*
 * Converts between objects and org.json text by reflecting over instance fields. toJson builds a
 * JSONObject from getFields and recurses through toJsonValue for maps, iterables and nested
 * objects. fromJson creates the target with newInstance, then converts each present key with
 * fromJsonValue, which picks a conversion from the field's declared and generic type and uses
 * toPlain for untyped data. Any exception in either direction is printed and becomes a null
 * result, so a caller cannot tell bad input from a null object.
 */
package com.cynenix.mirhythm.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 对象与 JSON 互转（org.json）。按字段读写，不经过 getter/setter：字段名即 JSON 键，
 * static、transient 字段不处理，值为 null 的字段不写出。
 * 声明为 Object 或 Map 的字段读成 Map（其中的数值、布尔也作字符串），List 字段读成 List。
 */
public class JsonUtil {

    public static String toJson(Object object) {
        if (object == null) {
            return null;
        }
        try {
            // Reflection and JSON errors are caught here, so a single failing field makes the
            // whole result null rather than a partial string.
            return toJsonObject(object).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解析失败或内容为空时返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        try {
            // The top level must be a JSON object; array text or malformed input throws inside
            // this call, and the catch returns null.
            return fromJsonObject(new JSONObject(json), clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject toJsonObject(Object object) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : getFields(object.getClass())) {
            Object value = field.get(object);
            if (value != null) {
                json.put(field.getName(), toJsonValue(value));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object value) throws JSONException, IllegalAccessException {
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        // Map keys become strings through String.valueOf and entries with null values are dropped,
        // while null items of an Iterable are kept as JSON null so list positions stay aligned.
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null) {
                    json.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
                }
            }
            return json;
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(item == null ? JSONObject.NULL : toJsonValue(item));
            }
            return array;
        }
        // Any other type is treated as a nested bean and written as an object built from its own
        // fields.
        return toJsonObject(value);
    }

    private static <T> T fromJsonObject(JSONObject json, Class<T> clazz) throws Exception {
        T object = newInstance(clazz);
        for (Field field : getFields(clazz)) {
            // Absent keys and explicit JSON nulls leave the field at whatever value the
            // constructor gave it.
            if (!json.has(field.getName()) || json.isNull(field.getName())) {
                continue;
            }
            Object value = fromJsonValue(json.get(field.getName()), field.getType(), field.getGenericType());
            // A null result, from an unknown enum name, an empty char string or an unsupported
            // type, is skipped for primitive fields because Field.set rejects null there;
            // reference fields do receive null.
            if (value != null || !field.getType().isPrimitive()) {
                field.set(object, value);
            }
        }
        return object;
    }

    private static Object fromJsonValue(Object value, Class<?> type, Type genericType) throws Exception {
        if (type == String.class) {
            // Any JSON value is accepted as text: the number 5 becomes "5", and a nested object
            // becomes its JSON text.
            return value.toString();
        }
        if (type == int.class || type == Integer.class) {
            // toNumber also accepts numeric strings, and narrowing truncates, so "12.7" parses to
            // 12.7 and intValue gives 12; a non-numeric string throws NumberFormatException, which
            // makes fromJson return null.
            return toNumber(value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return toNumber(value).longValue();
        }
        if (type == short.class || type == Short.class) {
            return toNumber(value).shortValue();
        }
        if (type == byte.class || type == Byte.class) {
            return toNumber(value).byteValue();
        }
        if (type == double.class || type == Double.class) {
            return toNumber(value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return toNumber(value).floatValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // A non-boolean value goes through Boolean.valueOf, so only text equal to "true"
            // ignoring case gives true, and 1 or "yes" give false.
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        if (type == char.class || type == Character.class) {
            String text = value.toString();
            return text.length() > 0 ? text.charAt(0) : null;
        }
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                // Matching uses the exact constant name, and text that matches no constant returns
                // null.
                if (((Enum<?>) constant).name().equals(value.toString())) {
                    return constant;
                }
            }
            return null;
        }
        if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
            Class<?> itemType = Object.class;
            // Only a first type argument that is a plain class sets the element type; a raw List
            // or a nested generic such as List<List<X>> leaves Object, so those elements are read
            // through toPlain.
            if (genericType instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    itemType = (Class<?>) arg;
                }
            }
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.isNull(i) ? null : fromJsonValue(array.get(i), itemType, itemType));
            }
            return list;
        }
        // Fields declared as Object or Map receive untyped maps and lists whose leaf values are
        // all strings.
        if (type == Object.class || Map.class.isAssignableFrom(type)) {
            return toPlain(value);
        }
        if (value instanceof JSONObject) {
            return fromJsonObject((JSONObject) value, type);
        }
        // Reached when a bean type meets a non-object JSON value; the caller's primitive check
        // then handles the null.
        return null;
    }

    /** JSONObject → Map，JSONArray → List，其余 → String */
    private static Object toPlain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // LinkedHashMap keeps keys in the order json.keys() yields them, and JSON nulls
                // become Java nulls rather than strings.
                map.put(key, json.isNull(key) ? null : toPlain(json.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.isNull(i) ? null : toPlain(array.get(i)));
            }
            return list;
        }
        return value.toString();
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        // Surrounding whitespace is trimmed first, so " 42 " parses to 42.0.
        return Double.valueOf(value.toString().trim());
    }

    /**
     * 无参构造优先；没有时用参数最少的构造，参数给默认值（null、0、false），字段随后被覆盖
     */
    @SuppressWarnings("unchecked")
    private static <T> T newInstance(Class<T> clazz) throws Exception {
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            // Strict less-than keeps the first constructor seen among equal parameter counts, in
            // getDeclaredConstructors order, so a no-arg constructor is always chosen when one
            // exists.
            if (chosen == null || constructor.getParameterTypes().length < chosen.getParameterTypes().length) {
                chosen = constructor;
            }
        }
        if (chosen == null) {
            throw new InstantiationException(clazz.getName());
        }
        Class<?>[] types = chosen.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = defaultValue(types[i]);
        }
        // Private constructors are allowed, and the chosen constructor's own logic still runs with
        // the placeholder arguments.
        chosen.setAccessible(true);
        return (T) chosen.newInstance(args);
    }

    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }

    /** 类及其父类中的实例字段（static、transient、合成字段除外） */
    private static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // Subclass fields come before superclass fields; if both declare the same name,
        // toJsonObject writes the superclass value last, so it holds the key.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
