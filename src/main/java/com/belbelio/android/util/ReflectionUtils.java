/*
 * Reflection helpers. One calls a method and returns null instead of throwing the checked
 * reflection errors; the other searches up the superclass chain for a declared method.
 */
package com.belbelio.android.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    public static Object invokeMethod(Method method, Object instance, Object... methodParams) {

        Object response;

        try {

            response = method.invoke(instance, methodParams);

        } catch(IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

            // Exceptions thrown inside the called method arrive as InvocationTargetException and
            // end here too. A null result therefore cannot be told apart from a method that really
            // returned null.
            response = null;
        }

        return response;
    }

    /**
     * Searches upward from the direct superclass and never looks at objectClass itself or at
     * Object. It returns the nearest declared method with matching parameter types, private ones
     * included, or null. Without setAccessible, calling a private result through invokeMethod
     * yields null.
     */
    public static Method findInheritedMethod(Class<?> objectClass, String methodName, Class<?>... params) {

        Class<?> superClass = objectClass.getSuperclass();

        while(superClass != Object.class) {

            Method method;

            try {

                method = superClass.getDeclaredMethod(methodName, params);
                return method;

            } catch(NoSuchMethodException e) {

                superClass = superClass.getSuperclass();
            }
        }

        return null;
    }

}
