/*
 * Reads or writes a field by name through reflection, lifting the access check first so private
 * fields work.
 */
package com.galnotra.sdk;

import java.lang.reflect.Field;

/**
 * Reads and writes a (possibly private) field declared by the given class on an object.
 */
public class ReflectUtil {

    public static Object getFieldValue(Object obj, Class<?> cls, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField sees only fields declared by cls itself, so cls must be the declaring
        // class, not a subclass.
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static void setFieldValue(Object obj, Class<?> cls, String fieldName, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(obj, value);
    }
}
