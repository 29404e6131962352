/*
 * Uses reflection on the direct superclass's declared type arguments to find the class given as
 * the first one.
 */
package com.cynenix.mirhythm.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 实体类工具
 */
public class BeanTools {

    /**
     * 取父类的第一个泛型参数，如 AccountDaoImp extends WSDaoImp&lt;Account&gt; 得到 Account；
     * 父类没有泛型参数时返回 Object.class
     */
    public static Class<?> getGenericClass(Class<?> clazz) {
        // getGenericSuperclass looks only one level up, so a subclass that declares no type
        // arguments of its own gets Object.class.
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (args.length > 0) {
                if (args[0] instanceof Class) {
                    return (Class<?>) args[0];
                }
                // A nested generic such as List<String> yields its raw class List; a type variable
                // or wildcard falls through to Object.class.
                if (args[0] instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) args[0]).getRawType();
                }
            }
        }
        return Object.class;
    }
}
