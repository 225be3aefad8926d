package com.google.gson.internal;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * What app.request2.RequestDispatcher asks of Gson's internal $Gson$Types, which has no such
 * member: the type arguments that a class gives to one of its generic supertypes.
 */
public final class GsonTypes {
    private GsonTypes() {
    }

    /**
     * The arguments that {@code context} gives to {@code supertype}'s type parameters, in order;
     * empty when one of them is left a type variable.
     */
    public static Type[] getActualTypeArguments(Type context, Class<?> contextRawType, Class<?> supertype) {
        TypeVariable<?>[] parameters = supertype.getTypeParameters();
        Type[] arguments = new Type[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            // E.g. for class A extends Base<String>, Base's T resolves to String.
            arguments[i] = $Gson$Types.resolve(context, contextRawType, parameters[i]);
            // An unresolved parameter means context does not fix it, so no partial answer is
            // returned.
            if (arguments[i] instanceof TypeVariable) {
                return new Type[0];
            }
        }
        return arguments;
    }
}
