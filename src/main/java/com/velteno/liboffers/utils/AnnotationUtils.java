package com.velteno.liboffers.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers for the generated ("_") classes of annotated beans.
 */
public final class AnnotationUtils {
    private AnnotationUtils() {
    }

    /**
     * Clears the generated class's static fields that hold the object, such as a singleton
     * instance, so that the next getInstance_ builds a new one.
     */
    public static void releaseStaticPropertiesForAnnotatedObject(Object object, Class<?> generatedClass) {
        for (Field field : generatedClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                if (field.get(null) == object) {
                    field.set(null, null);
                }
            } catch (IllegalAccessException e) {
                OffersLog.e("AnnotationUtils", "Failed to release " + field + ": " + e);
            }
        }
    }
}
