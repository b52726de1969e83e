/*
 * Creates and destroys the EGL contexts for a GLSurfaceView, asking for a given client version and
 * optionally sharing with another context. It remembers the first config it is handed, so callers
 * can read its pixel format later.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLSurfaceView;

import com.velteno.liboffers.utils.OffersLog;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

@SuppressWarnings("deprecation")
public class ContextFactory implements GLSurfaceView.EGLContextFactory {
	
	private static int contextClientVersionAttribute = 0x3098;
	private EGLConfig defaultConfig;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
	{		
		// The plain callback asks for version 2.0 with no shared context.
		return createContext(egl, display, eglConfig, 2.0, EGL10.EGL_NO_CONTEXT);
	}

	public EGLContext createContext(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig, double version, EGLContext sharedContext)
	{
		if (eglConfig == null)
			throw new IllegalStateException("Invalid config specified");

		OffersLog.d("Offers", "creating OpenGL ES " + version + " context");
		//Remember the first config used so that it can be returned by getDefaultConfig
		if(defaultConfig == null && eglConfig != null) {
			// Set on the first call only; later configs never replace it.
			defaultConfig = eglConfig;
		}


		// The cast drops any fraction, so version 3.1 asks for client version 3; EGL_NONE ends the
		// attribute list.
		return egl10.eglCreateContext(eglDisplay, eglConfig, sharedContext,
				new int[] {contextClientVersionAttribute, (int) version, EGL10.EGL_NONE});
	}

	@Override
	public void destroyContext(EGL10 egl10, EGLDisplay eglDisplay, EGLContext eglContext)
	{ egl10.eglDestroyContext(eglDisplay, eglContext); }
	
	//Used for retrieving the current configuration for pixel format purposes
	public EGLConfig getDefaultConfig() {
		return defaultConfig;
	}
}
