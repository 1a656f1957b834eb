/*
 * Converts between JSON text and nested HashMap/ArrayList trees, and pretty-prints JSON text.
 * fromJson parses with org.json and walks the result through toMap and toList, which call each
 * other to turn each nested object into a HashMap and each nested array into an ArrayList.
 * fromHashMap runs the reverse walk through toJsonObject and toJsonArray, boxing primitive and
 * String arrays on the way. format chains fromJson into mapToString and listToString, which indent
 * each nesting level by one tab. The public methods catch failures and return an empty map or
 * empty string instead of throwing; the only shared state is the static string table.
 */
package cn.jiguang.share.android.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state; every method depends only on its arguments and the static string
 * table, so one instance can be shared.
 */
public class JsonUtil {

    /**
     * Parses a JSON object string into a map whose values are String, Number, Boolean, nested
     * HashMap or ArrayList. Null or empty input, text that is not a JSON object (such as a
     * top-level array) and any parse error all give a new empty map, so callers never get null.
     * The type parameter is unchecked: a caller asking for HashMap<String, String> can still
     * receive Integer values, and the ClassCastException only appears when such a value is read.
     */
    public <T> HashMap<String, T> fromJson(String json)
    {
        if (TextUtils.isEmpty(json)) {
            return new HashMap<String, T>();
        }

        try {
            // Input that passes both the start and end checks is wrapped with table entry 2 in
            // front and the right-hand literal behind before parsing; anything else is parsed as
            // given.
            if (json.startsWith("") && json.endsWith("")) {
                json = strings[2] + json + "";
            }
            return toMap(new JSONObject(json));
        } catch (Throwable t) {
            return new HashMap<String, T>();
        }
    }

  
    /**
     * Copies one JSONObject into a new HashMap, recursing through toList for arrays. Keys whose
     * value is JSON null are skipped rather than stored as null, so containsKey is false for them;
     * for example {"a":null,"b":1} becomes the one-entry map {b=1}.
     */
    private <T> HashMap<String, T> toMap(JSONObject object) {
        HashMap<String, T> map = new HashMap<String, T>();
        Iterator<?> keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.opt(key);
            // JSONObject.NULL is a sentinel object, not Java null, so it has to be translated
            // before the null test below can drop it.
            if (JSONObject.NULL.equals(value)) {
                value = null;
            }
            if (value != null) {
                if (value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                }
                map.put(key, (T) value);
            }
        }
        return map;
    }

   
    /**
     * Copies a JSONArray into an ArrayList of the same length, converting nested objects and
     * arrays recursively. Unlike toMap, JSON null elements are not dropped: each is added as opt
     * returns it, so indexes match the source; for example [1,null,{}] gives three elements with
     * an empty HashMap last.
     */
    private ArrayList<Object> toList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<Object>();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            Object value = array.opt(i);
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Serialises a map to compact JSON text. A null map, a value org.json rejects in put (for
     * example a non-finite double) or any other failure gives an empty string instead of an
     * exception.
     */
    public <T> String fromHashMap(HashMap<String, T> map)
    {
        try {
            JSONObject object = toJsonObject(map);
            if (object == null) {
                return "";
            }
            return object.toString();
        } catch (Throwable t) {
        }
        return "";
    }

    /**
     * Builds a JSONObject entry by entry, replacing HashMap values with JSONObjects, ArrayList
     * values with JSONArrays and primitive or String arrays with JSONArrays of boxed values; every
     * other value goes to put as it is. The casts to T are unchecked and only satisfy the
     * compiler.
     */
    private <T> JSONObject toJsonObject(HashMap<String, T> hashMap) throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        Iterator iterator = hashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            T value = (T) entry.getValue();
            if ((value instanceof HashMap)) {
                value = (T) toJsonObject((HashMap<String, T>) value);
            } else if ((value instanceof ArrayList)) {
                value = (T) toJsonArray((ArrayList<Object>) (value));
            } else if (isPrimitiveArray(value)) {
                value = (T) toJsonArray((ArrayList<Object>) primitiveArrayToList(value));
            }
            jsonObject.put((String) entry.getKey(), value);
        }
        return jsonObject;
    }

    /**
     * Recognises the eight primitive array types plus String[]; this set has to match the branches
     * of primitiveArrayToList, which returns null for any other type.
     */
    private boolean isPrimitiveArray(Object value)
    {
        return (value instanceof byte[]) ||
                (value instanceof short[]) ||
                (value instanceof int[]) ||
                (value instanceof long[]) ||
                (value instanceof float[]) ||
                (value instanceof double[]) ||
                (value instanceof char[]) ||
                (value instanceof boolean[]) ||
                (value instanceof String[]);
    }

    /**
     * Boxes each element of a primitive or String array into a new ArrayList in the same order.
     * toJsonObject calls it only after isPrimitiveArray has passed, so the null return below is
     * not reached from that path.
     */
    private ArrayList<?> primitiveArrayToList(Object value)
    {
        if ((value instanceof byte[]))
        {
            ArrayList<Byte> list = new ArrayList<Byte>();
            byte[] array = (byte[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Byte.valueOf(array[i]));
            }
            return list;
        } else if ((value instanceof short[])) {
            ArrayList<Short> list = new ArrayList<Short>();
            short[] array = (short[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Short.valueOf(array[i]));
            }
            return list;
        } else if ((value instanceof int[])) {
            ArrayList<Integer> list = new ArrayList<Integer>();
            int[] array = (int[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Integer.valueOf(array[i]));
            }
            return list;
        } else if ((value instanceof long[])) {
            ArrayList<Long> list = new ArrayList<Long>();
            long[] array = (long[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Long.valueOf(array[i]));
            }
            return list;
        } else if ((value instanceof float[])) {
            ArrayList<Float> list = new ArrayList<Float>();
            float[] array = (float[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Float.valueOf(array[i]));
            }
            return list;
        } else if ((value instanceof double[])) {
            ArrayList<Double> list = new ArrayList<Double>();
            double[] array = (double[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Double.valueOf(array[i]));
            }
            return list;
        } else if ((value instanceof char[])) {
            ArrayList<Character> list = new ArrayList<Character>();
            char[] array = (char[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Character.valueOf(array[i]));
            }
            return list;
        } else if ((value instanceof boolean[])) {
            ArrayList<Boolean> list = new ArrayList<Boolean>();
            boolean[] array = (boolean[]) value;
            int length = array.length;
            for (int i = 0; i < length; i++) {
                list.add(Boolean.valueOf(array[i]));
            }
            return list;
        } else if (!(value instanceof String[])) {
            return null;
        }
        ArrayList<String> list = new ArrayList<String>();
        String[] array = (String[]) value;
        int length = array.length;
        for (int i = 0; i < length; i++) {
            list.add(array[i]);
        }
        return list;
    }

    /**
     * Builds a JSONArray in list order. Only HashMap and ArrayList elements are converted
     * recursively; every other element, including null and primitive arrays, goes to put
     * unchanged.
     */
    private JSONArray toJsonArray(ArrayList<Object> list) throws JSONException
    {
        JSONArray jsonArray = new JSONArray();
        Iterator iterator = list.iterator();
        while (iterator.hasNext())
        {
            Object value = iterator.next();
            if ((value instanceof HashMap)) {
                value = toJsonObject((HashMap<String, Object>) value);
            } else if ((value instanceof ArrayList)) {
                value = toJsonArray((ArrayList<Object>) value);
            }
            jsonArray.put(value);
        }
        return jsonArray;
    }

    /**
     * Pretty-prints JSON object text by parsing it into a map and rendering that map with
     * mapToString at an empty prefix. Because fromJson returns an empty map on bad input, invalid
     * text still renders as the opening piece followed by a newline and a closing brace; the catch
     * covers failures during rendering.
     */
    public String format(String json)
    {
        try {
            return mapToString("", fromJson(json));
        } catch (Throwable t)
        {
        }
        return "";
    }

    /**
     * Renders one map level: the opening piece from the table, each entry indented by childPrefix
     * (prefix plus one tab), then a newline, the parent prefix and a closing brace, so the brace
     * lines up with the line that opened the map. For example a map nested one level deep is
     * called with a one-tab prefix, so its entries get two tabs and its brace one tab. Entry order
     * follows HashMap iteration, not the order of the source text.
     */
    private String mapToString(String prefix, HashMap<String, Object> map)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[3]);
        int i = 0;
        String childPrefix = prefix + "\t";
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            // The separator is written before every entry except the first, so none trails the
            // last entry.
            if (i > 0) {
                sb.append(strings[1]);
            }
            sb.append(childPrefix).append('"').append((String)entry.getKey()).append(strings[4]);

            Object value = entry.getValue();
            if ((value instanceof HashMap)) {
                sb.append(mapToString(childPrefix, (HashMap)value));
            } else if ((value instanceof ArrayList)) {
                sb.append(listToString(childPrefix, (ArrayList)value));
            } else if ((value instanceof String)) {
                sb.append('"').append(value).append('"');
            } else {
                sb.append(value);
            }
            i++;
        }
        sb.append('\n').append(prefix).append('}');
        return sb.toString();
    }

    /**
     * Same layout as mapToString but for arrays: each element is written at the child prefix with
     * no key, and the block ends with a newline, the parent prefix and a closing bracket. Elements
     * keep list order, so the output preserves the source array order.
     */
    private String listToString(String prefix, ArrayList<Object> array)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[0]);
        int i = 0;
        String childPrefix = prefix + "\t";
        Iterator iterator = array.iterator();
        while (iterator.hasNext())
        {
            Object value = iterator.next();
            if (i > 0) {
                sb.append(strings[1]);
            }
            sb.append(childPrefix);

            if ((value instanceof HashMap)) {
                sb.append(mapToString(childPrefix, (HashMap)value));
            } else if ((value instanceof ArrayList)) {
                sb.append(listToString(childPrefix, (ArrayList)value));
            } else if ((value instanceof String)) {
                sb.append('"').append(value).append('"');
            } else {
                sb.append(value);
            }
            i++;
        }
        sb.append('\n').append(prefix).append(']');
        return sb.toString();
    }
    // obfuscated string table, each entry XOR-decoded with a five-value key
    private  static  final  String[]strings;
    static {
        // Filled once at class load before any method can use it; index 2 is read by fromJson and
        // indices 0, 1, 3 and 4 by the two renderers.
        String[]s=new String[5];
        String n="";
        char[]temp=n.toCharArray();

        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)53);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)92);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)37);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)34);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)18);
            }
        }
        s[0]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)53);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)92);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)37);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)34);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)18);
            }
        }
        s[1]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)53);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)92);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)37);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)34);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)18);
            }
        }
        s[2]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)53);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)92);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)37);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)34);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)18);
            }
        }
        s[3]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)53);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)92);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)37);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)34);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)18);
            }
        }
        s[4]=new String(temp).intern();
        strings=s;
    }

}
