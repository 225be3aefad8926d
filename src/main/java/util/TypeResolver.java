package util;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Finds the type arguments that a callback object's class gives to the generic interface it
 * implements (or the class it extends), e.g. String for a {@code new ResponseCallback<String>()
 * {...}}. Only a class that names its arguments has them at run time: a lambda or a raw callback
 * gives an empty list, and an argument that is itself a type variable gives null.
 */
public final class TypeResolver {

    private TypeResolver() {
    }

    public static ArrayList<Class> resolveGenericTypes(Object callback) {
        ArrayList<Class> types = new ArrayList<>();
        if (callback == null) {
            return types;
        }
        // Walks up from the concrete class, since the parameterized type may only appear on an
        // ancestor of an anonymous subclass.
        for (Class<?> cls = callback.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            ArrayList<Type> supers = new ArrayList<>();
            for (Type type : cls.getGenericInterfaces()) {
                supers.add(type);
            }
            supers.add(cls.getGenericSuperclass());
            // Interfaces are checked before the superclass, and the first parameterized type wins
            // even if it isn't the callback's interface.
            for (Type type : supers) {
                if (type instanceof ParameterizedType) {
                    for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                        types.add(rawClass(argument));
                    }
                    return types;
                }
            }
        }
        return types;
    }

    private static Class rawClass(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        }
        if (type instanceof ParameterizedType) {
            // A parameterized argument gives its raw class, e.g. List<String> gives List.
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof GenericArrayType) {
            Class component = rawClass(((GenericArrayType) type).getGenericComponentType());
            // A generic array gives the array class of its component, e.g. List<String>[] gives
            // List[].
            return component == null ? null : java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        // Type variables and wildcards give null.
        return null;
    }
}
