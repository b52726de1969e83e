/*
 * Keeps a process-wide registry of ShaderProgram objects by non-empty string key, with the
 * instance created eagerly at class load. releaseInstance shuts down every registered program,
 * which needs a current GL context, and drops the instance; the next getInstance builds a fresh,
 * empty one.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class ShaderProgramManager
{
	private HashMap<String, ShaderProgram> programs;
	
	private static ShaderProgramManager instance = new ShaderProgramManager();
	
	public static ShaderProgramManager getInstance()
	{
		// Recreates the registry after releaseInstance.
		if (instance == null)
			instance = new ShaderProgramManager();
				
		return instance;
	}

	public static void releaseInstance()
	{
		if (instance != null)
		{
			instance.shutdown();
			instance = null;
		}
	}
	
	private ShaderProgramManager() {
		programs = new HashMap<String, ShaderProgram>(2);
	}

	public ShaderProgram programForKey(String key)
	{
		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("Trying to retrieve program with invalid key from shader program manager");

		// Returns null for a key that was never added.
		return programs.get(key);
	}
	
	public void addProgramForKey(ShaderProgram program, String key)
	{
		if (program == null)
			throw new IllegalArgumentException("Trying to add invalid program to shader program manager");

		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("Trying to add program with invalid key from shader program manager");
		
		// A duplicate key replaces the old program without shutting it down.
		programs.put(key, program) ;			
	}

	public void removeAllPrograms()
	{ clearPrograms(); }

	void shutdown()
	{
		OffersLog.d("OffersShaderProgramManager", "ShaderProgramManager shutdown", false);
		removeAllPrograms();
		
		// Leaves the map null, so this instance must not be used again; releaseInstance discards
		// it.
		programs = null;
	}

	private void clearPrograms()
	{
		/* Shut down each program, freeing its shaders */
		for (ShaderProgram program : programs.values()) {
			program.shutdown();
		}

		//Now empty the map
		programs.clear();
	}
}
