/*
 * Resolves classes by a registered short name or by trying known package prefixes, then reads and
 * writes static and instance fields and invokes methods through reflection. registerClass fills
 * two static maps, and findClass reads the name map first, registering candidate names built from
 * each prefix in packages when the lookup misses. invokeMethod walks the class and superclass
 * chain, matching declared methods by name, static-ness and argument types (boxed values may widen
 * to primitives), caches exact matches and falls back to methods whose last parameter is an array.
 * The field accessors walk the same chain, and arrays are handled through a length or index
 * selector. The public wrappers rethrow NoSuchMethodException or NoSuchFieldException unchanged
 * and wrap every other failure in a new Throwable that keeps the cause.
 */
package cn.jiguang.share.android.net;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 反射帮助类
 */

public class ReflectHelper
{

    /**
     * Maps a registered name to its class; written only by registerClass and read by findClass,
     * both under the class lock.
     */
    private static HashMap<String, Class<?>> classes;
    /**
     * Reverse of classes, written in the same step so both maps hold the same pairs.
     */
    private static HashMap<Class<?>, String> classNames;
    /**
     * Prefixes that findClass joins to an unresolved name; seeded in the static block and extended
     * by registerClass.
     */
    private static HashSet<String> packages;
    /**
     * Keyed by class name, method name and argument count, so overloads with the same count share
     * one slot; only exact-arity matches are stored, and a hit is re-checked before use.
     */
    private static LruCache<String, Method> methodCache;
    private static LruCache<String, Constructor<?>> constructorCache;

    /**
     * Registers the class under its simple name by passing a null name.
     */
    public static String registerClass(String className) throws ClassNotFoundException
    {
        return registerClass(null, className);
    }

    /**
     * 注册类
     */
    public static synchronized String registerClass(String name, String className) throws ClassNotFoundException
    {
        // A className ending with the suffix held in strings[5] is a package pattern: its last two
        // characters are dropped, the prefix is stored in packages, and the method returns without
        // loading any class.
        if (className.endsWith(strings[5]))
        {
            packages.add(className.substring(0, className.length() - 2));
            return "";
        }
        // Class.forName throws ClassNotFoundException for an unknown name; it propagates to the
        // caller, and findClass relies on catching it.
        Class<?> clazz = Class.forName(className);
        // Defaulting to the simple name means two classes with the same simple name share one key,
        // and the later registration replaces the earlier one.
        if (name == null)
        {
            name = clazz.getSimpleName();
        }
        classes.put(name, clazz);
        classNames.put(clazz, name);
        return name;
    }

    /**
     * 查找类
     *
     * @param className 名称
     */
    private static synchronized Class<?> findClass(String className)
    {
        // An exact lookup comes first. On a miss, each prefix is joined to className and
        // registered, which stores the class under its simple name, so the second lookup succeeds
        // only when that simple name equals className.
        Class<?> clazz = classes.get(className);
        if (clazz == null)
        {
            // HashSet iteration order is not defined, so when several prefixes resolve, which
            // class is kept is not fixed.
            Iterator<String> iterator = packages.iterator();
            while (iterator.hasNext())
            {
                String pack = iterator.next();
                try
                {
                    // Load failures are swallowed so the next prefix can be tried.
                    registerClass(pack + "" + className);
                }
                catch (Throwable e)
                {
                }
                clazz = classes.get(className);
                if (clazz != null)
                {
                    break;
                }
            }
        }
        // Null when neither the map nor any prefix resolves the name.
        return clazz;
    }

    /**
     * 得到参数类型
     *
     * @param values 参数列表
     */
    private static Class<?>[] typesOf(Object[] values)
    {
        // A null argument yields a null entry, which paramsMatch accepts for any parameter;
        // primitive arguments arrive boxed, so their wrapper classes appear here.
        Class<?>[] clazzes = new Class[values.length];
        for (int i = 0; i < values.length; i++)
            clazzes[i] = values[i] == null ? null : values[i].getClass();
        return clazzes;
    }

    /**
     * Decides whether a boxed value of class vt can pass to primitive parameter pt under Java
     * widening: long accepts Long, Integer, Short, Byte and Character, short accepts Short and
     * Byte, and char and boolean accept only their own wrappers. It returns false for any
     * non-primitive pt.
     */
    private static boolean isPrimitiveMatch(Class<?> pt, Class<?> vt)
    {
        if (pt == byte.class && vt == Byte.class)
            return true;

        if (pt == short.class && (vt == Short.class || vt == Byte.class))
            return true;

        if (pt == char.class && vt == Character.class)
            return true;

        if (pt == int.class && (vt == Integer.class || vt == Short.class || vt == Byte.class || vt == Character.class))
            return true;

        if (pt == long.class && (vt == Long.class || vt == Integer.class || vt == Short.class || vt == Byte.class || vt == Character.class))
            return true;

        if (pt == float.class && (vt == Float.class || vt == Long.class || vt == Integer.class || vt == Short.class || vt == Byte.class || vt == Character.class))
            return true;

        if (pt == double.class && (vt == Double.class || vt == Float.class || vt == Long.class || vt == Integer.class
                || vt == Short.class || vt == Byte.class || vt == Character.class))
            return true;

        if (pt == boolean.class && vt == Boolean.class)
            return true;

        return false;
    }

    /**
     * Arity must be equal. Each position matches if the value is null, widens to the primitive
     * parameter, or is assignable to it. For example, parameters (int, Object) match values
     * (Short, String), but (int) does not match (Long).
     */
    private static boolean paramsMatch(Class<?>[] paramTypes, Class<?>[] valueTypes)
    {
        if (paramTypes.length != valueTypes.length)
            return false;

        boolean match = true;
        for (int i = 0; i < valueTypes.length; i++)
            if (valueTypes[i] == null || isPrimitiveMatch(paramTypes[i], valueTypes[i]) || paramTypes[i].isAssignableFrom(valueTypes[i]))
                continue;
            else
            {
                match = false;
                break;
            }

        return match;
    }

    /**
     * True only when exactly one value is missing, every given value matches its leading parameter
     * and the last parameter is an array. For example, parameters (String, int[]) with values
     * (String) match, which covers a call that omits the variable-argument part.
     */
    private static boolean varArgsMatch(Class<?>[] paramTypes, Class<?>[] valueTypes)
    {
        if (paramTypes.length - valueTypes.length != 1)
            return false;

        boolean match = true;
        for (int i = 0; i < valueTypes.length; i++)
            if (valueTypes[i] == null || isPrimitiveMatch(paramTypes[i], valueTypes[i]) || paramTypes[i].isAssignableFrom(valueTypes[i]))
                continue;
            else
            {
                match = false;
                break;
            } return match && paramTypes[paramTypes.length - 1].isArray();
    }

    /**
     * 执行方法
     *
     * @param className  类名称
     * @param obj        对象
     * @param methodName 方法名称
     * @param args       参数
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    @SuppressWarnings("unchecked")
    private static <T> T invokeMethod(String className, Object obj, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // With a null obj, the class comes from findClass and only static methods qualify.
        // Otherwise the runtime class is used and only instance methods qualify.
        Class<?> clazz = obj == null ? findClass(className) : obj.getClass();
        // The key ignores argument types, so two overloads of the same arity compete for one cache
        // slot.
        String key = clazz.getName() + "" + methodName + "" + args.length;

        Method method = methodCache.get(key);
        Class<?>[] valueTypes = typesOf(args);
        if (method != null)
        {
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            // The cached method is used only if its static-ness fits the call and the current
            // argument types still match. Otherwise the full search runs and may overwrite the
            // slot.
            if ((obj == null ? isStatic : !isStatic) && paramsMatch(method.getParameterTypes(), valueTypes))
            {
                // Needed for private, protected or package-private members.
                method.setAccessible(true);
                // A void method yields null. Other results are cast to T unchecked, so a wrong T
                // fails with ClassCastException at the caller's assignment.
                if (method.getReturnType() == void.class)
                {
                    method.invoke(obj, args);
                    return null;
                }
                else
                    return(T)method.invoke(obj, args);
            }
        }

        // getDeclaredMethods reports only the methods a class declares itself, so the chain up to
        // Object is collected to reach inherited and private methods.
        ArrayList<Class<?>> inheritedClazzes = new ArrayList<Class<?>>();
        while (clazz != null)
        {
            inheritedClazzes.add(clazz);
            clazz = clazz.getSuperclass();
        }
        List<Method> varArgsMethods = new ArrayList<Method>();
        List<Class<?>[]> varArgsParams = new ArrayList<Class<?>[]>();
        // Classes are scanned from the most-derived upward, and the first exact match is invoked
        // at once. The order within one class follows getDeclaredMethods, which has no defined
        // order.
        for (Class<?> cls : inheritedClazzes)
            for (Method meth : cls.getDeclaredMethods())
            {
                boolean isStatic = Modifier.isStatic(meth.getModifiers());
                if (obj == null ? isStatic : !isStatic)
                {
                    if (meth.getName().equals(methodName))
                    {
                        Class<?>[] paramTypes = meth.getParameterTypes();
                        if (paramsMatch(paramTypes, valueTypes))
                        {
                            methodCache.put(key, meth);
                            meth.setAccessible(true);
                            if (meth.getReturnType() == void.class)
                            {
                                meth.invoke(obj, args);
                                return null;
                            }
                            else
                                return(T)meth.invoke(obj, args);
                        }
                        else
                            if (paramTypes.length > 0 && paramTypes[paramTypes.length - 1].isArray() && valueTypes.length >= paramTypes.length - 1)
                            {
                                // Methods with a trailing array parameter and few enough leading
                                // parameters become fallback candidates, kept in the same
                                // subclass-first order.
                                varArgsMethods.add(meth);
                                varArgsParams.add(paramTypes);
                            }
                    }
                }
            }

        // Each candidate is tried in two ways; matches found here are not cached.
        for (int i = 0; i < varArgsParams.size(); i++)
        {
            Class<?>[] paramTypes = varArgsParams.get(i);
            // Element type of the trailing array parameter, used to build the array the method
            // receives.
            Class<?> vat = paramTypes[paramTypes.length - 1].getComponentType();
            // The caller omitted the variable-argument part, so an empty array of the element type
            // is appended: f(String, int...) called with ("a") is invoked with ("a", new int[0]).
            if (varArgsMatch(paramTypes, valueTypes))
            {
                Object[] argValues = new Object[args.length + 1];
                System.arraycopy(args, 0, argValues, 0, args.length);
                argValues[args.length] = Array.newInstance(vat, 0);
                Method meth = varArgsMethods.get(i);
                meth.setAccessible(true);
                if (meth.getReturnType() == void.class)
                {
                    meth.invoke(obj, argValues);
                    return null;
                }
                else
                    return(T)meth.invoke(obj, argValues);
            }
            // Values before the last parameter must match their own parameter types, and the rest
            // must match the element type. Each check is a one-element paramsMatch call, so the
            // null and widening rules still apply.
            boolean matched = true;
            for (int j = 0; j < valueTypes.length; j++)
                if (!paramsMatch(new Class<?>[]{j < paramTypes.length - 1 ? paramTypes[j] : vat}, new Class<?>[]{valueTypes[j]}))
                {
                    matched = false;
                    break;
                }
            if (matched)
            {
                // Counts the trailing values to pack. For example, parameters (String, int[]) with
                // three values give 3 - 2 + 1 = 2, so the values at indexes 1 and 2 go into an
                // int[2].
                int vaLen = valueTypes.length - paramTypes.length + 1;
                // For a primitive element type this creates a primitive array. Array.set unboxes
                // and widens each value, and throws IllegalArgumentException for a null or
                // mismatched one.
                Object vaArr = Array.newInstance(vat, vaLen);
                for (int j = 0; j < vaLen; j++)
                    Array.set(vaArr, j, args[paramTypes.length - 1 + j]);
                Object[] argValues = new Object[paramTypes.length];
                System.arraycopy(args, 0, argValues, 0, paramTypes.length - 1);
                argValues[paramTypes.length - 1] = vaArr;
                Method meth = varArgsMethods.get(i);
                meth.setAccessible(true);
                if (meth.getReturnType() == void.class)
                {
                    meth.invoke(obj, argValues);
                    return null;
                }
                else
                    return(T)meth.invoke(obj, argValues);
            }
        }
        // Reached when no exact or variable-argument candidate fits; the message is built from the
        // target's class and the method name.
        throw new NoSuchMethodException(strings[2] + obj.getClass() + strings[4] + methodName);
    }

    /**
     * 调用方法
     *
     * @param obj        对象
     * @param methodName 方法名
     * @param args       参数
     * @throws Throwable
     */
    public static <T> T callMethod(Object obj, String methodName, Object... args) throws Throwable
    {
        // Searches obj's runtime class for instance methods only. Any other failure, including an
        // InvocationTargetException from the target, is wrapped with the original as its cause, so
        // callers must read getCause to see what the target threw.
        try
        {
            return invokeMethod(null, obj, methodName, args);
        }
        catch (Throwable e)
        {
            if (e instanceof NoSuchMethodException)
                throw e;
            else
                throw new Throwable(strings[2] + obj.getClass() + strings[4] + methodName, e);
        }
    }

    /**
     * 获得静态字段的值
     *
     * @param className 类名称
     * @param fieldName 字段
     * @throws Throwable
     */
    public static <T> T getStaticField(String className, String fieldName) throws Throwable
    {
        // Same pattern as callMethod, with messages built from the class name and field name.
        try
        {
            return readStaticField(className, fieldName);
        }
        catch (Throwable e)
        {
            if (e instanceof NoSuchFieldException)
                throw e;
            else
                throw new Throwable(strings[2] + className + strings[0] + fieldName, e);
        }
    }

    /**
     * 获得静态字段的值
     */
    @SuppressWarnings("unchecked")
    private static <T> T readStaticField(String className, String fieldName) throws IllegalAccessException, NoSuchFieldException
    {
        // If findClass returns null, the list stays empty and the method goes straight to
        // NoSuchFieldException.
        ArrayList<Class<?>> inheritedClasses = new ArrayList<Class<?>>();
        Class<?> clazz = findClass(className);
        while (clazz != null)
        {
            inheritedClasses.add(clazz);
            clazz = clazz.getSuperclass();
        }
        for (Class<?> cls : inheritedClasses)
        {
            Field field = null;
            try
            {
                // getDeclaredField throws when this class does not declare the name; the exception
                // is swallowed so the search moves to the superclass.
                field = cls.getDeclaredField(fieldName);
            }
            catch (Throwable e)
            {
            }
            if (field != null)
            {
                // An instance field with the same name is skipped, and the search continues upward
                // for a static one.
                if (Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    // A null receiver reads the static value; primitive values come back boxed.
                    return(T)field.get(null);
                }
            }
        }
        throw new NoSuchFieldException(strings[2] + className + strings[0] + fieldName);
    }

    /**
     * 设置静态字段的值
     *
     * @param className 类名称
     * @param fieldName 字段
     * @param value     要写入的值
     * @throws Throwable
     */
    public static void setStaticField(String className, String fieldName, Object value) throws Throwable
    {
        // Same wrapping as getStaticField, but the message also includes the value being written.
        try
        {
            writeStaticField(className, fieldName, value);
        }
        catch (Throwable e)
        {
            if (e instanceof NoSuchFieldException)
                throw e;
            else
                throw new Throwable(strings[2] + className + strings[0] + fieldName + strings[3] + value, e);
        }
    }

    /**
     * 设置静态字段的值
     */
    private static void writeStaticField(String className, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException
    {
        // Mirrors readStaticField and writes the first static field with this name found in the
        // chain.
        ArrayList<Class<?>> inheritedClasses = new ArrayList<Class<?>>();
        Class<?> clazz = findClass(className);
        while (clazz != null)
        {
            inheritedClasses.add(clazz);
            clazz = clazz.getSuperclass();
        }
        for (Class<?> cls : inheritedClasses)
        {
            Field field = null;
            try
            {
                field = cls.getDeclaredField(fieldName);
            }
            catch (Throwable e)
            {
            }
            if (field != null)
            {
                if (Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    // The value is unboxed and widened to the field's type; a mismatch raises
                    // IllegalArgumentException, which setStaticField wraps. A final field still
                    // raises IllegalAccessException.
                    field.set(null, value);
                    return;
                }
            }
        }
        throw new NoSuchFieldException(strings[2] + className + strings[0] + fieldName + strings[3] + value);
    }

    /**
     * 获得实例字段的值
     *
     * @param obj       对象
     * @param fieldName 字段名称
     * @throws Throwable
     */
    public static <T> T getField(Object obj, String fieldName) throws Throwable
    {
        // Same wrapping pattern, with the message built from obj's class.
        try
        {
            return readField(obj, fieldName);
        }
        catch (Throwable e)
        {
            if (e instanceof NoSuchFieldException)
                throw e;
            else
                throw new Throwable(strings[2] + obj.getClass() + strings[0] + fieldName, e);
        }
    }

    /**
     * 获得实例字段的值
     */
    @SuppressWarnings("unchecked")
    private static <T> T readField(Object obj, String fieldName) throws IllegalAccessException, NoSuchFieldException
    {
        // Arrays declare no fields, so fieldName is read as a length or index selector instead.
        if (obj.getClass().isArray())
            return (T)readArrayElement(obj, fieldName);

        ArrayList<Class<?>> inheritedClasses = new ArrayList<Class<?>>();
        Class<?> clazz = obj.getClass();
        while (clazz != null)
        {
            inheritedClasses.add(clazz);
            clazz = clazz.getSuperclass();
        }
        for (Class<?> cls : inheritedClasses)
        {
            Field field = null;
            try
            {
                field = cls.getDeclaredField(fieldName);
            }
            catch (Throwable e)
            {
            }
            if (field != null)
            {
                // Static fields are skipped. The most-derived instance declaration wins, so a
                // hidden superclass field of the same name is not reachable here.
                if (!Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    return (T)field.get(obj);
                }
            }
        }
        throw new NoSuchFieldException(strings[2] + obj.getClass() + strings[0] + fieldName);
    }

    /**
     * 获得数组数据的值
     */
    private static Object readArrayElement(Object array, String fieldName) throws NoSuchFieldException
    {
        // When fieldName equals strings[1], the array length is returned, boxed as an Integer.
        if (strings[1].equals(fieldName))
            return Array.getLength(array);
        // -1 marks that no index was parsed, so an explicit index of -1 is treated the same as a
        // parse failure.
        int no = -1;
        if (fieldName.startsWith("") && fieldName.endsWith(""))
        {
            try
            {
                // The characters between the first and last are parsed. For a five-character name
                // whose middle three are 103, substring(1, 4) gives index 103. An out-of-range
                // index makes Array.get throw ArrayIndexOutOfBoundsException, which getField
                // wraps.
                no = Integer.parseInt(fieldName.substring(1, fieldName.length() - 1));
            }
            catch (Throwable e)
            {
            }
            if (no != -1)
                return Array.get(array, no);
        }
        throw new NoSuchFieldException(strings[2] + array.getClass() + strings[0] + fieldName);
    }

    /**
     * 设置实例字段的值
     *
     * @param obj       对象
     * @param fieldName 字段名
     * @param value     要写入的值
     * @throws Throwable
     */
    public static void setField(Object obj, String fieldName, Object value) throws Throwable
    {
        // Same wrapping as setStaticField, with the message built from obj's class.
        try
        {
            writeField(obj, fieldName, value);
        }
        catch (Throwable e)
        {
            if (e instanceof NoSuchFieldException)
                throw e;
            else
                throw new Throwable(strings[2] + obj.getClass() + strings[0] + fieldName + strings[3] + value, e);
        }
    }

    /**
     * 设置实例字段的值
     */
    @SuppressWarnings("unchecked")
    private static void writeField(Object obj, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException
    {
        // Arrays are written by index through writeArrayElement; their length cannot be set.
        if (obj.getClass().isArray())
        {
            writeArrayElement(obj, fieldName, value);
            return;
        }
        ArrayList<Class<?>> inheritedClasses = new ArrayList<>();
        Class<?> clazz = obj.getClass();
        while (clazz != null)
        {
            inheritedClasses.add(clazz);
            clazz = clazz.getSuperclass();
        }
        for (Class<?> cls : inheritedClasses)
        {
            Field field = null;
            try
            {
                field = cls.getDeclaredField(fieldName);
            }
            catch (Throwable e)
            {
            }
            if (field != null)
            {
                if (!Modifier.isStatic(field.getModifiers()))
                {
                    field.setAccessible(true);
                    // The value is unboxed and widened to the field's type as in writeStaticField,
                    // and a mismatch or final field raises an exception that setField wraps.
                    field.set(obj, value);
                    return;
                }
            }
        }
        throw new NoSuchFieldException(strings[2] + obj.getClass() + strings[0] + fieldName + strings[3] + value);
    }

    /**
     * 设置数组数据的值
     *
     * @throws NoSuchFieldException
     */
    private static void writeArrayElement(Object array, String fieldName, Object value) throws NoSuchFieldException
    {
        // The index is parsed as in readArrayElement, and -1 again means no usable index.
        int no = -1;
        if (fieldName.startsWith("") && fieldName.endsWith(""))
        {
            try
            {
                no = Integer.parseInt(fieldName.substring(1, fieldName.length() - 1));
            }
            catch (Throwable e)
            {
            }
            if (no != -1)
            {
                // Leading characters are stripped from the array's class name, and the result
                // selects which branch below checks the value's type.
                String compName = array.getClass().getName();
                while (compName.startsWith(""))
                    compName = compName.substring(1);
                // A null value has no class, so only the last branch can store it.
                Class<?> valClazz = value == null ? null : value.getClass();
                if ("".equals(compName))
                {
                    // Only a Byte value is accepted here.
                    if (valClazz == Byte.class)
                    {
                        Array.set(array, no, value);
                        return;
                    }
                }
                else
                    if ("".equals(compName))
                    {
                        // Accepts Short, or a Byte widened to Short, before storing.
                        Short shortData = null;
                        if (valClazz == Short.class)
                            shortData = (Short)value;
                        else
                            if (valClazz == Byte.class)
                                shortData = (short)((Byte)value).byteValue();
                        if (shortData != null)
                        {
                            Array.set(array, no, shortData);
                            return;
                        }
                    }
                    else
                        if ("".equals(compName))
                        {
                            // Accepts Integer, Short and Byte. A Character is not accepted,
                            // although isPrimitiveMatch lets Character widen to int.
                            Integer intData = null;
                            if (valClazz == Integer.class)
                                intData = (Integer)value;
                            else
                                if (valClazz == Short.class)
                                    intData = (int)((Short)value).shortValue();
                                else
                                    if (valClazz == Byte.class)
                                        intData = (int)((Byte)value).byteValue();
                            if (intData != null)
                            {
                                Array.set(array, no, intData);
                                return;
                            }
                        }
                        else
                            if ("".equals(compName))
                            {
                                // Accepts Long, or Integer, Short and Byte widened to long.
                                Long longData = null;
                                if (valClazz == Long.class)
                                    longData = (Long)value;
                                else
                                    if (valClazz == Integer.class)
                                        longData = (long)((Integer)value).intValue();
                                    else
                                        if (valClazz == Short.class)
                                            longData = (long)((Short)value).shortValue();
                                        else
                                            if (valClazz == Byte.class)
                                                longData = (long)((Byte)value).byteValue();
                                if (longData != null)
                                {
                                    Array.set(array, no, longData);
                                    return;
                                }
                            }
                            else
                                if ("".equals(compName))
                                {
                                    // Accepts Float and the integral wrappers. Widening a large
                                    // long can lose precision: 16777217L becomes 1.6777216E7.
                                    Float floatData = null;
                                    if (valClazz == Float.class)
                                        floatData = (Float)value;
                                    else
                                        if (valClazz == Long.class)
                                            floatData = (float)(Long)value;
                                        else
                                            if (valClazz == Integer.class)
                                                floatData = (float)((Integer)value).intValue();
                                            else
                                                if (valClazz == Short.class)
                                                    floatData = (float)((Short)value).shortValue();
                                                else
                                                    if (valClazz == Byte.class)
                                                        floatData = (float)((Byte)value).byteValue();
                                    if (floatData != null)
                                    {
                                        Array.set(array, no, floatData);
                                        return;
                                    }
                                }
                                else
                                    if ("".equals(compName))
                                    {
                                        // Accepts Double, Float and the integral wrappers, each
                                        // widened to double.
                                        Double doubleData = null;
                                        if (valClazz == Double.class)
                                            doubleData = (Double)value;
                                        else
                                            if (valClazz == Float.class)
                                                doubleData = (double)(Float)value;
                                            else
                                                if (valClazz == Long.class)
                                                    doubleData = (double)(Long)value;
                                                else
                                                    if (valClazz == Integer.class)
                                                        doubleData = (double)((Integer)value).intValue();
                                                    else
                                                        if (valClazz == Short.class)
                                                            doubleData = (double)((Short)value).shortValue();
                                                        else
                                                            if (valClazz == Byte.class)
                                                                doubleData = (double)((Byte)value).byteValue();
                                        if (doubleData != null)
                                        {
                                            Array.set(array, no, doubleData);
                                            return;
                                        }
                                    }
                                    else
                                        if ("".equals(compName))
                                        {
                                            // Only a Boolean value is accepted.
                                            if (valClazz == Boolean.class)
                                            {
                                                Array.set(array, no, value);
                                                return;
                                            }
                                        }
                                        else
                                            if ("".equals(compName))
                                            {
                                                // Only a Character value is accepted.
                                                if (valClazz == Character.class)
                                                {
                                                    Array.set(array, no, value);
                                                    return;
                                                }
                                            }
                                            else
                                                if (value == null || compName.equals(valClazz.getName()))
                                                {
                                                    // Any other element type takes null, or a value
                                                    // whose class name equals compName exactly, so a
                                                    // subclass instance is refused.
                                                    Array.set(array, no, value);
                                                    return;
                                                }
            }
        }
        // Reached for an unparsable index or a value type that no branch accepts. An out-of-range
        // index instead makes Array.set throw ArrayIndexOutOfBoundsException, which setField
        // wraps.
        throw new NoSuchFieldException(strings[2] + array.getClass() + strings[0] + fieldName + strings[3] + value);
    }

    /**
     * 按位异或还原字符串
     */
    private static String decode(String str)
    {
        // Each character is XORed with one of five keys chosen by its position mod 5. XOR undoes
        // itself, so applying the same keys again restores the input.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Decoded once. The entries are used by index in exception messages, in the length selector
     * check in readArrayElement and in the package-suffix test in registerClass.
     */
    private final static String[] strings;

    /**
     * Runs when the class is loaded, before any static method, so the maps, set and caches exist
     * on first use.
     */
    static
    {
        strings = new String[6];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        packages = new HashSet<String>();
        // Seeds the prefixes that findClass tries, in HashSet order, for names that were never
        // registered.
        packages.add(decode(""));
        packages.add(decode(""));
        packages.add(decode(""));
        packages.add(decode(""));
        packages.add(decode(""));
        classes = new HashMap<String, Class<?>>();
        classNames = new HashMap<Class<?>, String>();
        // Sizes passed to LruCache: 25 entries for methods and 5 for constructors.
        methodCache = new LruCache<String, Method>(25);
        constructorCache = new LruCache<String, Constructor<?>>(5);
    }


}
