/*
 * Keeps textures in a map keyed by string, the same keys the sprites use as identifiers. Lookups
 * return null for an unknown key and throw for a null or empty one. Adding under an existing key
 * replaces the entry, and shutdown calls shutdown on every cached texture before dropping the map.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Manager which holds and manages the life cycles of Textures.
 * It is implemented as a Singleton initialised when needed.
 */
public class TextureManager {

    private static TextureManager instance = null;
    private HashMap<String, Texture> texturesByKey = new HashMap<String, Texture>(2);

    /**
     * Created on first use. The same instance is returned until releaseInstance, after which a
     * fresh, empty manager is built.
     */
    public static TextureManager getInstance() {
        if (instance == null) {
            instance = new TextureManager();
        }
        return instance;
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }

    private TextureManager() {

    }

    ///////////////////////////////////////////////////////////////////////////
    // Texture Manager Interface Methods
    ///////////////////////////////////////////////////////////////////////////
    public Texture textureForKey(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to retrieve texture from texture manager with invalid key");
        }
        return texturesByKey.get(key);
    }


    /**
     * An existing entry under key is replaced, and the replaced texture is not shut down here.
     */
    public void addTextureForKey(Texture texture, String key) {
        if (texture == null) {
            throw new IllegalArgumentException("Trying to add invalid texture to texture manager");
        }
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add texture with invalid key");
        }
        texturesByKey.put(key, texture);
    }


    public void removeTextureForKey(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add texture with invalid key");
        }
        // Only drops the entry; the texture's shutdown is not called, so the caller now owns it.
        texturesByKey.remove(key);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Texture Manager Life Cycle Interface Methods
    ///////////////////////////////////////////////////////////////////////////
    public void removeAllTextures() {
        shutdownAllTextures();
    }


    public void parseProperties(HashMap<String, String> properties) {

    }


    public void shutdown() {
        OffersLog.d("OffersTextureManager", "ThemeManager shutdown", false);
        removeAllTextures();
        // The map is gone after this, so this instance cannot be used again; releaseInstance
        // clears the static reference so that getInstance makes a new one.
        texturesByKey = null;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Utility Methods
    ///////////////////////////////////////////////////////////////////////////
    private void shutdownAllTextures() {
        for (Texture texture : texturesByKey.values()) {
            texture.shutdown();
        }
        // Cleared after the loop, because removing entries while iterating over values would throw
        // ConcurrentModificationException.
        texturesByKey.clear();
    }


}
