/*
 * Wraps one GLES 2.0 program built from vertex and fragment source text. The constructor compiles
 * both shaders and attaches each one that compiles. Callers then bind attribute locations, call
 * link, look up uniform locations, and call use before setting uniforms, all on a thread with a
 * current GL context. A programId of 0 marks no program: failure paths delete the program and
 * reset the id, after which link returns false. cleanUp detaches and deletes the shaders once
 * linking no longer needs them, and shutdown releases both the shaders and the program.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;

public class ShaderProgram
{
	/**
	 * 0 means no program; deleteProgram resets it to 0, so repeated deletes do nothing.
	 */
	private int programId;
	/**
	 * One-element buffer holding the compiled shader id, or null when no shader is held.
	 */
	private IntBuffer vertexShader;
	private IntBuffer fragmentShader;
	/**
	 * Four slots, one per real UNIFORMS entry, indexed by ordinal; NUM_UNIFORMS only sizes the
	 * array.
	 */
	private int[] uniformLocations = new int[UNIFORMS.NUM_UNIFORMS.ordinal()];
	
	public static enum UNIFORMS {

		UNIFORM_MODELVIEWPROJECTION_MATRIX,
		UNIFORM_MODELVIEW_MATRIX,
		UNIFORM_TEXTURE,
		UNIFORM_ALPHA_MULT,
		NUM_UNIFORMS
	}

	public static enum ATTRIBUTES {

		ATTRIB_POSITION,
		ATTRIB_COLOR,
		ATTRIB_TEXCOORD,
		/**
		 * A count sentinel like NUM_UNIFORMS, not a real attribute.
		 */
		NUM_ATTRIBUTES
	}

	/**
	 * A null or empty source throws IllegalArgumentException. A compile failure does not throw,
	 * and the boolean from createProgram is dropped, so check the result of link instead.
	 */
	public ShaderProgram(String vShaderByteArray, String fShaderByteArray)
	{
		createProgram(vShaderByteArray, fShaderByteArray);
	}

	//Creates a program and attaches the compiled vertex and fragment shaders to it
	private boolean createProgram(String vertexShaderSource, String fragmentShaderSource)  throws IllegalArgumentException
	{
		if (vertexShaderSource == null || vertexShaderSource.length() == 0)
			throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader data");

		if (fragmentShaderSource == null || fragmentShaderSource.length() == 0)
			throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader data");

		// glCreateProgram returns 0 when it fails, which the final check reports.
		programId = GLES20.glCreateProgram();

		OffersLog.d("OffersShaderProgram","Created shader program with Id: " + programId, false);

		//Compile vertex shader
		try {
			vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
			if (vertexShader != null) {
				//Attach vertex shader to program
				GLES20.glAttachShader(programId, vertexShader.get(0));
			} else {
				throw new IllegalStateException("Failed to compile vertex shader");
			}
		} catch (Throwable th) {
			OffersLog.e("OffersShaderProgram", "Failed to compile vertex shader");
			deleteProgram();
		}

		//Compile fragment shader
		try {
			fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
			if (fragmentShader != null) {
				//Attach fragment shader to program
				GLES20.glAttachShader(programId, fragmentShader.get(0));
			} else {
				throw new IllegalStateException("Failed to compile fragment shader");
			}
		} catch (Throwable th) {
			OffersLog.e("OffersShaderProgram", "Failed to compile fragment shader");
			deleteProgram();
		}

		return programId != 0;
	}

	/**
	 * glDeleteShader only flags shaders that are still attached; they are freed when the program
	 * is deleted next.
	 */
	public void shutdown()
	{
		OffersLog.d("OffersShaderProgram", "shutdown", false);

		deleteShaders();
		deleteProgram();
	}
	
	/**
	 * Returns false without linking when programId is 0; a failed link also returns false but
	 * keeps the program and its shaders.
	 */
	public boolean link()
	{
		boolean status = false;
		
		if (programId != 0)
		{
			try
			{
				status = linkProgram(programId);
			}
			catch (IllegalArgumentException iae)
			{
				OffersLog.e("OffersShaderProgram", "Failed to link program: %d" + programId);
				iae.printStackTrace();
				deleteShaders();
				deleteProgram();
			}
		}

		return status;
	}

	public void use()
	{ 
		// With programId 0 this binds no program.
		GLES20.glUseProgram(programId); 
	}

	/**
	 * Detaching after a successful link is allowed because the linked program keeps its
	 * executable; the shader ids are then deleted and nulled.
	 */
	public void cleanUp()
	{
		OffersLog.d("OffersShaderProgram", "cleanUp", false);

		//Detach the shaders from the program, then delete them
		if (vertexShader != null)
			GLES20.glDetachShader(programId, vertexShader.get(0));

		if (fragmentShader != null) 
			GLES20.glDetachShader(programId, fragmentShader.get(0));

		deleteShaders();
	}

	/*** Attribute and uniform helper functions ***/
	
	public void addAttributeAtIndex(int index, String attribute)
	{
		// Bindings take effect at the next link, so call this before link.
		if (programId != 0)
			GLES20.glBindAttribLocation(programId, index, attribute);
	}
	
	/**
	 * Call after link, with an index from 0 to 3; a larger index throws
	 * ArrayIndexOutOfBoundsException. An inactive or unknown name stores -1, which the glUniform
	 * setters silently ignore.
	 */
	public void addUniformAtIndex(int index, String uniform)
	{
		uniformLocations[index] = GLES20.glGetUniformLocation(programId, uniform);
	}
	
	public void setUniformForModelViewProjectionMatrix(float[] mvp) {
		// The uniform setters act on whichever program is in use, so call use first.
		GLES20.glUniformMatrix4fv(uniformLocations[UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal()], 1, false, mvp, 0);
	}

	public void setUniformForModelViewMatrix(float[] mv) {
		GLES20.glUniformMatrix4fv(uniformLocations[UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal()], 1, false, mv, 0);
	}

	public void setUniformForTexture(int texture) {
		GLES20.glUniform1i(uniformLocations[UNIFORMS.UNIFORM_TEXTURE.ordinal()], texture);
	}

	public void setUniformForAlphaMultiplier(float alpha) {
		GLES20.glUniform1f(uniformLocations[UNIFORMS.UNIFORM_ALPHA_MULT.ordinal()], alpha);
	}

	
	public int getAttributeLocation(String attribute)
	{
		// Returns -1 when the name is not an active attribute.
		return GLES20.glGetAttribLocation(programId, attribute);
	}

	//Helper functions
	
	private void deleteShaders() {
		OffersLog.d("OffersShaderProgram", "deleteShaders", false);
		//Destroy shaders
		if (vertexShader != null) {
			OffersLog.d("OffersShaderProgram","Deleting vertex shader with with Id: " + vertexShader.get(0), false);
				GLES20.glDeleteShader(vertexShader.get(0));
				// Nulling the buffer makes a second deleteShaders skip this shader.
				vertexShader = null;
			}
			
			if (fragmentShader != null) {
				OffersLog.d("OffersShaderProgram","Deleting fragment shader with with Id: " + fragmentShader.get(0), false);
				GLES20.glDeleteShader(fragmentShader.get(0));
				fragmentShader = null;
			}
	}
	
	private void deleteProgram() {
		OffersLog.d("OffersShaderProgram", "deleteProgram", false);
		//Destroy program
		if (programId != 0) {
			OffersLog.d("OffersShaderProgram","Deleting program with with Id: " + programId, false);
			GLES20.glDeleteProgram(programId);
			programId = 0;
		}
	}
	
	//Compiles a shader using the specified shader type and source text
	private IntBuffer compileShader(int shaderType, String shaderText)
	{
		//Create a new shader id
		int id = GLES20.glCreateShader(shaderType);

		OffersLog.d("OffersShaderProgram", "Created shader with Id: " + id, false);

		//Compile shader code
		GLES20.glShaderSource(id, shaderText);
		GLES20.glCompileShader(id);

		//Check compilation status
		IntBuffer status = IntBuffer.allocate(1);
		GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, status);

		//Delete the shader and return null if shader compilation failed
		if(status.get(0) == GLES20.GL_FALSE) {
	        // The failed shader is deleted so its id is not left behind; the compile log is not
	        // read.
	        GLES20.glDeleteShader(id);
	        
			return null;
		}
		
        // The id is wrapped in a one-element buffer that callers read back with get(0).
        IntBuffer shaderId = IntBuffer.allocate(1);
        shaderId.put(id);
		return shaderId;
	}
	
	//Links the shader program and returns whether linking succeeded
	private boolean linkProgram(int program) {
		
		//Link program
		GLES20.glLinkProgram(program);
		
		//Check the link status
		IntBuffer status = IntBuffer.allocate(1);
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status);
		
		// GL_FALSE means linking failed.
		return status.get(0) != GLES20.GL_FALSE;
    }
}
