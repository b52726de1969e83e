// Stand-in for the Adobe AIR runtime's extension API (com.adobe.fre, not served): an
// ActionScript value (int, Number, Boolean, String, or an Object with properties).
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

public class FREObject {
    private final Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(String className, FREObject[] constructorArgs)
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        // Only Object is known here and constructorArgs are ignored, while the AIR runtime
        // constructs any named ActionScript class with those arguments.
        if (!"Object".equals(className)) {
            // the only ActionScript class this stand-in knows
            throw new IllegalArgumentException("no class " + className);
        }
        return new FREObject(new LinkedHashMap<String, FREObject>());
    }

    @SuppressWarnings("unchecked")
    public void setProperty(String name, FREObject property)
            throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!(value instanceof Map)) {
            throw new FRETypeMismatchException("not an Object");
        }
        ((Map<String, FREObject>) value).put(name, property);
    }

    private <T> T as(Class<T> type) throws FRETypeMismatchException {
        if (!type.isInstance(value)) {
            throw new FRETypeMismatchException(value + " is not a " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Number.class).intValue();
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Number.class).doubleValue();
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(Boolean.class);
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return as(String.class);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
