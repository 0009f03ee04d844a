/*
 * Puts the classes of an external dex file in front of the app's own class loader so they are
 * found before the bundled ones. It reads the loaders' pathList and dexElements fields by
 * reflection, joins the new loader's element array ahead of the app loader's array, and writes the
 * combined array back into the app loader.
 */
package com.galnotra.sdk;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.lang.reflect.Array;

public class DexLoaderUtil {
    /**
     * Assumes this class was loaded by a PathClassLoader; any other loader makes the cast throw
     * ClassCastException.
     */
    public static PathClassLoader getPathClassLoader() {
        ClassLoader classLoader = DexLoaderUtil.class.getClassLoader();
        return (PathClassLoader) classLoader;
    }

    /**
     * pathList is declared on BaseDexClassLoader, so the field is looked up on that class rather
     * than on the loader's runtime class.
     */
    public static Object getPathList(Object baseDexClassLoader) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        return ReflectUtil.getFieldValue(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
    }

    public static Object getDexElements(Object pathList) throws IllegalAccessException, NoSuchFieldException {
        return ReflectUtil.getFieldValue(pathList, pathList.getClass(), "dexElements");
    }

    /**
     * Joins two arrays using the first array's component type, with array1's entries first. For
     * example, lengths 2 and 3 give a length-5 array whose index 2 holds array2[0].
     */
    public static Object combineArray(Object array1, Object array2) {
        //获取前一个数组对象，所在组件的类型
        Class<?> componentType = array1.getClass().getComponentType();
        //获取前一个数组对象的长度
        int length_1 = Array.getLength(array1);
        //获取后一个数组对象的长度
        int length_2 = Array.getLength(array2);
        //根据前后俩个数组的长度，创建新的数组对象
        int length = length_1 + length_2;
        //根据数组组件类型，创建一个新的数组对象
        Object result = Array.newInstance(componentType, length);
        //遍历，插入数据
        for (int i = 0; i < length; i++) {
            if (i < length_1) {//从前一个数组对象中，取出值
                Array.set(result, i, Array.get(array1, i));
            } else {//从后一个数组对象中，取出值
                Array.set(result, i, Array.get(array2, i - length_1));
            }
        }
        return result;
    }

    /**
     * 注入dex
     *
     * @param dexAbsolutePath    dex所在的文件绝对路径
     * @param dexOptAbsolutePath dex提取优化后的dex所在的文件夹
     */
    public static void injectDex(String dexAbsolutePath, String dexOptAbsolutePath) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        //创建一个Dex的类加载器
        DexClassLoader dexClassLoader = new DexClassLoader(dexAbsolutePath, dexOptAbsolutePath, dexAbsolutePath,
                getPathClassLoader());
        //获取到两个dexElements
        Object dexElements_1 = getDexElements(getPathList(dexClassLoader));
        // The new dex's elements go first because class lookup walks dexElements in order and the
        // first match wins.
        Object dexElements_2 = getDexElements(getPathList(getPathClassLoader()));
        //合并两个数组
        Object dexElements = combineArray(dexElements_1, dexElements_2);
        //获取到pathList对象
        Object pathList_2 = getPathList(getPathClassLoader());
        //重新给PathList里面的Element[] 赋值
        ReflectUtil.setFieldValue(pathList_2, pathList_2.getClass(), "dexElements", dexElements);
    }
}
