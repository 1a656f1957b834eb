package cn.jiguang.share.android.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public <T> HashMap<String, T> fromJson(String json)
    {
        if (TextUtils.isEmpty(json)) {
            return new HashMap<String, T>();
        }

        try {
            if (json.startsWith("") && json.endsWith("")) {
                json = strings[2] + json + "";
            }
            JSONObject jsonObject = new JSONObject(json);
            return toMap(jsonObject);
        } catch (Throwable paramT) {
            return new HashMap<String, T>();
        }
    }

  
    private <T> HashMap<String, T> toMap(JSONObject object) {
        HashMap<String, T> map = new HashMap<String, T>();
        Iterator<?> keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.opt(key);
            if (JSONObject.NULL.equals(value)) {
                value = null;
            }
            if (value != null) {
                if (value instanceof JSONObject) {
                    value = (T) toMap((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    value = (T) toList((JSONArray) value);
                }
                map.put(key, (T) value);
            }
        }
        return map;
    }

   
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

    public <T> String fromHashMap(HashMap<String, T> map)
    {
        try {
            JSONObject object = toJsonObject(map);
            if (object == null) {
                return "";
            }
            return object.toString();
        } catch (Throwable paramHashMap) {
        }
        return "";
    }

    private <T> JSONObject toJsonObject(HashMap<String, T> hashMap) throws JSONException
    {
        JSONObject localJSONObject = new JSONObject();
        Iterator localIterator = hashMap.entrySet().iterator();
        while (localIterator.hasNext()) {
            Map.Entry localEntry = (Map.Entry) localIterator.next();
            T t = (T) localEntry.getValue();
            if ((t instanceof HashMap)) {
                t = (T) toJsonObject((HashMap<String, T>) t);
            } else if ((t instanceof ArrayList)) {
                t = (T) toJsonArray((ArrayList<Object>) (t));
            } else if (isPrimitiveArray(t)) {
                ArrayList<?> localArrayList = primitiveArrayToList(t);
                t = (T) toJsonArray((ArrayList<Object>)localArrayList);
            }
            localJSONObject.put((String) localEntry.getKey(), t);
        }
        return localJSONObject;
    }

    private boolean isPrimitiveArray(Object paramObject)
    {
        return (paramObject instanceof byte[]) ||
                (paramObject instanceof short[]) ||
                (paramObject instanceof int[]) ||
                (paramObject instanceof long[]) ||
                (paramObject instanceof float[]) ||
                (paramObject instanceof double[]) ||
                (paramObject instanceof char[]) ||
                (paramObject instanceof boolean[]) ||
                (paramObject instanceof String[]);
    }

    private ArrayList<?> primitiveArrayToList(Object paramObject)
    {
        if ((paramObject instanceof byte[]))
        {
            ArrayList<Byte> localArrayList = new ArrayList<Byte>();
            byte[] arrayOfByte = (byte[])(byte[])paramObject;
            int k = arrayOfByte.length;
            for (int n = 0; n < k; n++) {
                localArrayList.add(Byte.valueOf(arrayOfByte[n]));
            }
            return localArrayList;
        } else if ((paramObject instanceof short[])) {
            ArrayList<Short> localArrayList = new ArrayList<Short>();
            short[] arrayOfShort = (short[])(short[])paramObject;
            int m = arrayOfShort.length;
            for (int i1 = 0; i1 < m; i1++) {
                localArrayList.add(Short.valueOf(arrayOfShort[i1]));
            }
            return localArrayList;
        } else if ((paramObject instanceof int[])) {
            ArrayList<Integer> localArrayList = new ArrayList<Integer>();
            int[] arrayOfInt = (int[])(int[])paramObject;
            int j = arrayOfInt.length;
            for (int i = 0; i < j; i++) {
                localArrayList.add(Integer.valueOf(arrayOfInt[i]));
            }
            return localArrayList;
        } else if ((paramObject instanceof long[])) {
            ArrayList<Long> localArrayList = new ArrayList<Long>();
            long[] arrayOfLong = (long[])(long[])paramObject;
            int i2 = arrayOfLong.length;
            for (int i4 = 0; i4 < i2; i4++) {
                localArrayList.add(Long.valueOf(arrayOfLong[i4]));
            }
            return localArrayList;
        } else if ((paramObject instanceof float[])) {
            ArrayList<Float> localArrayList = new ArrayList<Float>();
            float[] arrayOfFloat = (float[])(float[])paramObject;
            int i3 = arrayOfFloat.length;
            for (int i5 = 0; i5 < i3; i5++) {
                localArrayList.add(Float.valueOf(arrayOfFloat[i5]));
            }
            return localArrayList;
        } else if ((paramObject instanceof double[])) {
            ArrayList<Double> localArrayList = new ArrayList<Double>();
            double[] arrayOfDouble = (double[])(double[])paramObject;
            int i6 = arrayOfDouble.length;
            for (int i7 = 0; i7 < i6; i7++) {
                localArrayList.add(Double.valueOf(arrayOfDouble[i7]));
            }
            return localArrayList;
        } else if ((paramObject instanceof char[])) {
            ArrayList<Character> localArrayList = new ArrayList<Character>();
            char[] arrayOfChar = (char[])(char[])paramObject;
            int i8 = arrayOfChar.length;
            for (int i9 = 0; i9 < i8; i9++) {
                localArrayList.add(Character.valueOf(arrayOfChar[i9]));
            }
            return localArrayList;
        } else if ((paramObject instanceof boolean[])) {
            ArrayList<Boolean> localArrayList = new ArrayList<Boolean>();
            boolean[] arrayOfBoolean = (boolean[])(boolean[])paramObject;
            int i10 = arrayOfBoolean.length;
            for (int i11 = 0; i11 < i10; i11++) {
                localArrayList.add(Boolean.valueOf(arrayOfBoolean[i11]));
            }
            return localArrayList;
        } else if (!(paramObject instanceof String[])) {
            return null;
        }
        ArrayList<String> localArrayList = new ArrayList<String>();
        String[] arrayOfString = (String[])(String[])paramObject;
        int i12 = arrayOfString.length;
        for (int i13 = 0; i13 < i12; i13++) {
            localArrayList.add(arrayOfString[i13]);
        }
        return localArrayList;
    }

    private JSONArray toJsonArray(ArrayList<Object> paramArrayList) throws JSONException
    {
        JSONArray localJSONArray = new JSONArray();
        Iterator localIterator = paramArrayList.iterator();
        while (localIterator.hasNext())
        {
            Object localObject = localIterator.next();
            if ((localObject instanceof HashMap)) {
                localObject = toJsonObject((HashMap<String, Object>) localObject);
            } else if ((localObject instanceof ArrayList)) {
                localObject = toJsonArray((ArrayList<Object>) localObject);
            }
            localJSONArray.put(localObject);
        }
        return localJSONArray;
    }

    public String format(String json)
    {
        try {
            HashMap map = fromJson(json);
            return mapToString("", map);
        } catch (Throwable paramString)
        {
        }
        return "";
    }

    private String mapToString(String prefix, HashMap<String, Object> map)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[3]);
        int i = 0;
        String prefixX = prefix + "\t";
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (i > 0) {
                sb.append(strings[1]);
            }
            sb.append(prefixX).append('"').append((String)entry.getKey()).append(strings[4]);

            Object obj = entry.getValue();
            if ((obj instanceof HashMap)) {
                String str1 = mapToString(prefixX, (HashMap)obj);
                sb.append(str1);
            } else if ((obj instanceof ArrayList)) {
                String str2 = listToString(prefixX, (ArrayList)obj);
                sb.append(str2);
            } else if ((obj instanceof String)) {
                sb.append('"').append(obj).append('"');
            } else {
                sb.append(obj);
            }
            i++;
        }
        sb.append('\n').append(prefix).append('}');
        return sb.toString();
    }

    private String listToString(String prefix, ArrayList<Object> array)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(strings[0]);
        int i = 0;
        String prefixX = prefix + "\t";
        Iterator iterator = array.iterator();
        while (iterator.hasNext())
        {
            Object obj = iterator.next();
            if (i > 0) {
                sb.append(strings[1]);
            }
            sb.append(prefixX);

            if ((obj instanceof HashMap)) {
                String str1 = mapToString(prefixX, (HashMap)obj);
                sb.append(str1);
            } else if ((obj instanceof ArrayList)) {
                String str2 = listToString(prefixX, (ArrayList)obj);
                sb.append(str2);
            } else if ((obj instanceof String)) {
                sb.append('"').append(obj).append('"');
            } else {
                sb.append(obj);
            }
            i++;
        }
        sb.append('\n').append(prefix).append(']');
        return sb.toString();
    }
    // obfuscated string table, each entry XOR-decoded with a five-value key
    private  static  final  String[]strings;
    static {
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
