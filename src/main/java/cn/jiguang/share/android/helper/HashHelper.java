/*
 * Converts between JSON text and nested HashMap and ArrayList trees, and prints JSON as indented
 * text. fromJson parses through toHashMap and toArrayList, which recurse into nested objects and
 * arrays; fromHashMap goes the other way through toJsonObject, toJsonArray and toPrimitiveList;
 * format parses first and then walks the map with formatMap and formatList. The strings table is
 * filled once when the class loads and supplies the log tag, message prefix and separators used
 * below. Every public method catches failures, logs them and returns an empty map or empty string
 * instead of throwing.
 */
package cn.jiguang.share.android.helper;

import android.text.TextUtils;

import cn.jiguang.share.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashHelper {
    private static final String[] strings;

    static {
        // Each entry is decoded once here; later code refers to them only by index, so changing
        // this array's order changes what each index means.
        String[] encoded = {"", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR obfuscation applied to the string constants
    private static String decode(String s) {
        // Each character is XORed with one of five keys chosen by its position modulo 5, and the
        // result is interned, so repeated calls return the same String instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 91;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public <T> HashMap<String, T> fromJson(String json) {
        // Empty or null input gives a new empty map without trying to parse.
        if (TextUtils.isEmpty(json)) {
            return new HashMap();
        }
        try {
            // When the text passes the start and end check, strings[6] is placed before it ahead
            // of parsing.
            if (json.startsWith("") && json.endsWith("")) {
                json = new StringBuilder().append(strings[6]).append(json).append("").toString();
            }
            return toHashMap(new JSONObject(json));
        } catch (Throwable t) {
            Logger.w(strings[1], json);
            Logger.w(strings[1], new StringBuilder().append(strings[0]).append(t).toString());
            return new HashMap();
        }
    }

    private <T> HashMap<String, T> toHashMap(JSONObject jsonObject) {
        HashMap map = new HashMap();
        Iterator it = jsonObject.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = jsonObject.opt(key);
            // JSON null values are dropped together with their keys; e.g. {"a":null,"b":1} becomes
            // a map holding only b=1.
            if (JSONObject.NULL.equals(value)) {
                value = null;
            }
            if (value != null) {
                if (value instanceof JSONObject) {
                    value = toHashMap((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = toArrayList((JSONArray) value);
                }
                map.put(key, value);
            }
        }
        return map;
    }

    private ArrayList<Object> toArrayList(JSONArray jsonArray) {
        ArrayList<Object> list = new ArrayList();
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            // Unlike toHashMap, no null check is made here, so a JSON null element stays in the
            // list as JSONObject.NULL and element positions are kept.
            Object value = jsonArray.opt(i);
            if (value instanceof JSONObject) {
                value = toHashMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = toArrayList((JSONArray) value);
            }
            list.add(value);
        }
        return list;
    }

    public <T> String fromHashMap(HashMap<String, T> hashMap) {
        try {
            // Conversion errors, such as a NaN double that JSONObject.put rejects, end in the
            // catch and give an empty string.
            JSONObject jsonObject = toJsonObject(hashMap);
            return jsonObject == null ? "" : jsonObject.toString();
        } catch (Throwable t) {
            Logger.w(strings[1], new StringBuilder().append(strings[0]).append(t).toString());
            return "";
        }
    }

    private <T> JSONObject toJsonObject(HashMap<String, T> hashMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, T> entry : hashMap.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof HashMap) {
                value = toJsonObject((HashMap) value);
            } else if (value instanceof ArrayList) {
                value = toJsonArray((ArrayList) value);
            } else if (isPrimitiveArray(value)) {
                value = toJsonArray(toPrimitiveList(value));
            }
            // With org.json, putting a null value removes the key, so null entries of the map
            // don't appear in the output.
            jsonObject.put(entry.getKey(), value);
        }
        return jsonObject;
    }

    private boolean isPrimitiveArray(Object o) {
        // Besides the eight primitive array types, String[] also counts here, so string arrays are
        // written as JSON arrays too.
        if ((o instanceof byte[]) || (o instanceof short[]) || (o instanceof int[]) || (o instanceof long[]) || (o instanceof float[]) || (o instanceof double[]) || (o instanceof char[]) || (o instanceof boolean[]) || (o instanceof String[])) {
            return true;
        }
        return false;
    }

    private ArrayList<Object> toPrimitiveList(Object o) {
        ArrayList<Object> list;
        if (o instanceof byte[]) {
            list = new ArrayList();
            for (Object value : (byte[]) o) {
                list.add(value);
            }
            return list;
        } else if (o instanceof short[]) {
            list = new ArrayList();
            for (Object value : (short[]) o) {
                list.add(value);
            }
            return list;
        } else if (o instanceof int[]) {
            list = new ArrayList();
            // The for-each boxes each element; e.g. int[]{1, 2} becomes a list holding Integer 1
            // and Integer 2.
            for (Object value : (int[]) o) {
                list.add(value);
            }
            return list;
        } else if (o instanceof long[]) {
            list = new ArrayList();
            for (Object value : (long[]) o) {
                list.add(value);
            }
            return list;
        } else if (o instanceof float[]) {
            list = new ArrayList();
            for (Object value : (float[]) o) {
                list.add(value);
            }
            return list;
        } else if (o instanceof double[]) {
            list = new ArrayList();
            for (Object value : (double[]) o) {
                list.add(value);
            }
            return list;
        } else if (o instanceof char[]) {
            list = new ArrayList();
            for (Object value : (char[]) o) {
                list.add(value);
            }
            return list;
        } else if (o instanceof boolean[]) {
            list = new ArrayList();
            for (Object value : (boolean[]) o) {
                list.add(value);
            }
            return list;
        } else if (!(o instanceof String[])) {
            return null;
        } else {
            list = new ArrayList();
            for (Object value : (String[]) o) {
                list.add(value);
            }
            return list;
        }
    }

    private JSONArray toJsonArray(ArrayList<Object> arrayList) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            // Only nested maps and lists are converted inside a list; a primitive array element is
            // put as it is.
            if (value instanceof HashMap) {
                value = toJsonObject((HashMap) value);
            } else if (value instanceof ArrayList) {
                value = toJsonArray((ArrayList) value);
            }
            jsonArray.put(value);
        }
        return jsonArray;
    }

    public String format(String json) {
        try {
            // Invalid JSON does not throw here: fromJson already returns an empty map, which is
            // then printed with only the opener and the closing brace.
            return formatMap("", fromJson(json));
        } catch (Throwable t) {
            Logger.w(strings[1], new StringBuilder().append(strings[0]).append(t).toString());
            return "";
        }
    }

    private String formatMap(String indent, HashMap<String, Object> hashMap) {
        StringBuffer buf = new StringBuffer();
        buf.append(strings[4]);
        // Each level adds one tab and the closing line strips it again, so a nested block closes
        // at its parent's indent; starting from "", top-level entries get one tab and the final
        // brace none.
        indent = new StringBuilder().append(indent).append("\t").toString();
        int index = 0;
        // Entries come in HashMap iteration order, not the order of the source JSON.
        for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
            // A separator goes before every entry but the first.
            if (index > 0) {
                buf.append(strings[2]);
            }
            buf.append(indent).append('\"').append(entry.getKey()).append(strings[5]);
            Object value = entry.getValue();
            if (value instanceof HashMap) {
                buf.append(formatMap(indent, (HashMap) value));
            } else if (value instanceof ArrayList) {
                buf.append(formatList(indent, (ArrayList) value));
            } else if (value instanceof String) {
                // Strings are wrapped in quotes as they are, with no escaping of inner quotes.
                buf.append('\"').append(value).append('\"');
            } else {
                buf.append(value);
            }
            index++;
        }
        buf.append('\n').append(indent.substring(0, indent.length() - 1)).append('}');
        return buf.toString();
    }

    private String formatList(String indent, ArrayList<Object> arrayList) {
        StringBuffer buf = new StringBuffer();
        buf.append(strings[3]);
        indent = new StringBuilder().append(indent).append("\t").toString();
        int index = 0;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            if (index > 0) {
                buf.append(strings[2]);
            }
            // List elements get the indent but no key.
            buf.append(indent);
            if (value instanceof HashMap) {
                buf.append(formatMap(indent, (HashMap) value));
            } else if (value instanceof ArrayList) {
                buf.append(formatList(indent, (ArrayList) value));
            } else if (value instanceof String) {
                buf.append('\"').append(value).append('\"');
            } else {
                buf.append(value);
            }
            index++;
        }
        // Closes with ']' at the parent's indent, mirroring formatMap.
        buf.append('\n').append(indent.substring(0, indent.length() - 1)).append(']');
        return buf.toString();
    }
}
