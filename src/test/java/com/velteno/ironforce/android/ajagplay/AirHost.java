package com.velteno.ironforce.android.ajagplay;

import com.adobe.air.AIRAppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;

import java.util.Map;

/** Plays the AIR runtime's part for the tests and the start: loads an extension and calls it. */
public class AirHost {
    public final AIRAppEntry activity;
    public FREContext context;
    private Map<String, FREFunction> functions;

    public AirHost() {
        this(Robolectric.buildActivity(AIRAppEntry.class).setup().get());
    }

    public AirHost(AIRAppEntry activity) {
        this.activity = activity;
    }

    /** What AIR does: initialize, createContext(id), getFunctions. */
    public FREContext load(String extensionClass, String contextId) throws Exception {
        FREExtension extension = (FREExtension) Class.forName(extensionClass).getDeclaredConstructor().newInstance();
        extension.initialize();
        context = extension.createContext(contextId);
        functions = context == null ? null : context.getFunctions();
        return context;
    }

    /** Calls the function with its arguments as ActionScript values (Integer, Double, Boolean, String or null). */
    public FREObject call(String name, Object... args) throws Exception {
        FREObject[] values = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Integer) values[i] = FREObject.newObject((Integer) arg);
            else if (arg instanceof Double) values[i] = FREObject.newObject((Double) arg);
            else if (arg instanceof Boolean) values[i] = FREObject.newObject((Boolean) arg);
            else if (arg != null) values[i] = FREObject.newObject(arg.toString());
        }
        return functions.get(name).call(context, values);
    }
}
