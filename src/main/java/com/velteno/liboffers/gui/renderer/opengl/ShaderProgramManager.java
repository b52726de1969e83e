/*
 * Keeps named ShaderProgram instances in one shared registry. getInstance creates a new manager
 * whenever releaseInstance has cleared the old one. removeAllPrograms shuts down every stored
 * program and empties the map, so it needs a current GL context.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class ShaderProgramManager {
    private static final String LOG_TAG = "OffersShaderProgramManager";

    /**
     * Created eagerly; after releaseInstance, getInstance builds a fresh, empty one.
     */
    private static ShaderProgramManager sharedInstance = new ShaderProgramManager();

    private HashMap<String, ShaderProgram> programs;

    private ShaderProgramManager() {
        programs = new HashMap<String, ShaderProgram>(2);
    }

    private void shutdownManager() {
        OffersLog.d(LOG_TAG, "ShaderProgramManager shutdown", false);

        removeAllPrograms();
        // The map is nulled here, but releaseInstance also drops this instance, so later callers
        // get a new manager.
        programs = null;
    }

    private void shutdownAllPrograms() {
        for (ShaderProgram program : programs.values()) {
            program.shutdown();
        }
        programs.clear();
    }

    public static ShaderProgramManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ShaderProgramManager();
        }
        return sharedInstance;
    }

    public static void releaseInstance() {
        if (sharedInstance != null) {
            sharedInstance.shutdownManager();
            sharedInstance = null;
        }
    }

    /**
     * An existing program under the same key is replaced without being shut down.
     */
    public void addProgramForKey(ShaderProgram program, String key) {
        if (program == null) {
            throw new IllegalArgumentException("Trying to add invalid program to shader program manager");
        } else if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add program with invalid key from shader program manager");
        }
        programs.put(key, program);
    }

    public ShaderProgram programForKey(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to retrieve program with invalid key from shader program manager");
        }
        // Returns null for a key that has no program.
        return programs.get(key);
    }

    public void removeAllPrograms() {
        shutdownAllPrograms();
    }
}
