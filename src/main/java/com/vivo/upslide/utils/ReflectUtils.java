/*
 * Thin wrappers over Java reflection that load classes, call declared instance or static methods,
 * test whether a method exists and read static fields. Every lookup uses getDeclaredMethod or
 * getDeclaredField on the exact class given, so members inherited from a superclass are not found.
 * setAccessible(true) lets callers reach private members. Reflection exceptions go up to the
 * caller, except in hasMethod.
 */
package com.vivo.upslide.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

    // 获取Class
    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        Class<?> clazz = Class.forName(className);
        return clazz;
    }

    // 带返回值反射
    public static <T> T invokeTypedMethod(Object obj, Class<T> returnType, String methodName, Class<?>[] methodArgsType, Object... methodArgs) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Matches by name and exact parameter types, with no overload resolution.
        Method method = obj.getClass().getDeclaredMethod(methodName, methodArgsType);
        method.setAccessible(true);
        Object result = method.invoke(obj, methodArgs);
        // The cast is unchecked, so a wrong returnType shows up as a ClassCastException where the
        // caller uses the result, not here.
        return (T) result;
    }

    public static Object invokeMethod(Object obj, String methodName, Class<?>[] methodArgsType, Object... methodArgs) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = obj.getClass().getDeclaredMethod(methodName, methodArgsType);
        method.setAccessible(true);
        Object result = method.invoke(obj, methodArgs);
        return result;
    }

    //判断方法是否存在
    public static boolean hasMethod(Object object, String methodName, Class<?>[] parameterTypes) {
        // Stays null when the lookup throws, so any failure, including a missing method, is
        // reported as false.
        Method method = null;
        try {
            method = object.getClass().getDeclaredMethod(methodName, parameterTypes);
        } catch (Exception e) {
            UpSlideLog.logWarn("ReflectUtils", "isObjectMethodExist error");
        }
        return method != null;
    }

    // 静态方法反射
    public static Object invokeStaticMethod(Class<?> clazz, String methodName, Class<?>[] methodArgsType, Object... methodArgs) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method = clazz.getDeclaredMethod(methodName, methodArgsType);
        method.setAccessible(true);
        // The receiver is null because the target is static.
        Object result = method.invoke(null, methodArgs);
        return result;
    }

    // 获取静态字段
    public static Object getStaticField(Class<?> clazz, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        // The receiver is null, so this works only for static fields.
        Object result = field.get(null);
        return result;
    }
}
