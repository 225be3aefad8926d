// Stand-in for org.elroro.cocos3.lib.CocosReflectionHelper of the Cocos Creator 3 engine (its
// com.cocos.lib renamed; not to be had here): a static field's value and an instance method's call
// by name, null when they can't be had.
package org.elroro.cocos3.lib;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CocosReflectionHelper {
    @SuppressWarnings("unchecked")
    public static <T> T getConstantValue(final Class<?> aClass, final String constantName) {
        try {
            Field field = aClass.getDeclaredField(constantName);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeInstanceMethod(final Object object, final String methodName,
            final Class<?>[] parameterTypes, final Object[] parameters) {
        Class<?> aClass = object.getClass();
        while (aClass != null) {
            try {
                Method method = aClass.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return (T) method.invoke(object, parameters);
            } catch (NoSuchMethodException e) {
                aClass = aClass.getSuperclass();
            } catch (ReflectiveOperationException | RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
