package com.velteno.liboffers.gui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/*
Theme

Represents a theme, used by the ThemeManager.

*/
public class Theme 
{
	/**
	 * Also the asset directory name and the raw resource prefix. The constructor ensures it is
	 * never null or empty.
	 */
	private String themeName;
	private ArrayList<String> capabilities;
	
	/* Constructor
	 * @param themeName name of the theme
	 * @throws IllegalArgumentException on invalid themeName
	 */
	public Theme(String themeName) throws IllegalArgumentException 
	{
		// Null and empty names are rejected with separate messages. ThemeManager depends on this
		// being an IllegalArgumentException.
		if(themeName == null)
		{
			throw new IllegalArgumentException("Offers Error: Invalid theme name specified");        
		}
		else if(themeName.isEmpty())
		{
			throw new IllegalArgumentException("Offers Error: Empty theme name specified");			
		}

		this.themeName = themeName;

		// Create capabilities list
		this.capabilities = new ArrayList<String>(2);

		// Load capabilities
		this.loadCapabilities();
	}
	
	/* Open a theme asset 
	 * @param fileName trying to open
	 * @param context application context
	 * @return stream to file requested
	 * @throws IOException
	 */	
	public InputStream openAsset(String fileName, Context context) throws IOException
	{
		// A null subDirectory means the file is looked up directly under the theme directory.
		return this.openAsset(fileName, context, null);
	}

	/* Open a theme asset from a specific subdirectory
	 * @param fileName trying to open
	 * @param context application context
	 * @param subDirectory sub-directory within the theme location
	 * @return stream to file requested
	 * @throws IOException
	 */	
	public InputStream openAsset(String fileName, Context context, String subDirectory) throws IOException
	{
		// Open asset - Set path
		String path = this.themeName;
		if (subDirectory != null)
		{
			// For example, theme "blue" with subDirectory "icons" gives "blue/icons".
			path = path + "/" + subDirectory;
		}
		
		AssetManager assetManager = context.getAssets();
		
		// Check if we're retina or not
		if (DeviceUtils.isRetinaDisplay(context))
		{
			// Retina resolution
			String name = null;
			String extension = null;
			
			// Split into name / extension parts
			int index = fileName.lastIndexOf('.');
			// fileName must contain a '.'. With none, index is -1 and substring throws
			// StringIndexOutOfBoundsException.
			name = fileName.substring(0, index);
			extension = fileName.substring(index);
						
			// The name is empty when the dot comes first, as in ".png".
			if ((name == null) || (name.length() == 0))
			{
				throw new IllegalStateException("Failed to obtain name from asset string");
			}
			
			if ((extension == null) || (extension.length() == 0))
			{
				throw new IllegalStateException("Failed to obtain extension from asset string");
			}
			
			// Update file name to include part denoting retina resolution
			String retinaFileName = name + "@2x" + extension;
						
			// Try to grab retina file
			List<String> assets = Arrays.asList(assetManager.list(path));
			// The @2x variant is used only if it is listed in the same directory. Otherwise the
			// name as given is opened.
			if (assets.contains(retinaFileName))
			{
				// Yes - use it
				fileName = retinaFileName;
			}
		}

		// Open asset
		path = path + "/" + fileName;
		
		InputStream inputStream = null;
		
		try
		{
			inputStream = assetManager.open(path);
		}
		catch (IOException e)
		{
			OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
			// The same exception is rethrown after logging, so callers still see the failure.
			throw e;
		}
						
		return inputStream;
	}
	
	/* Open a raw resource within the theme
	 * @param fileName to open
	 * @param context application context
	 * @return stream to the resource, or null if it could not be resolved
	 */
	public InputStream openRawResource(String fileName, Context context)
	{
		InputStream inputStream = null;
		Resources resources = context.getResources();
		
		int resourceId = this.getRawResourceId(fileName, resources, context.getPackageName());
		// getIdentifier returns 0 when nothing matches. In that case null is returned rather than
		// an exception thrown.
		if (resourceId != 0)
		{
			try
			{
				inputStream = resources.openRawResource(resourceId);
			}
			catch (Resources.NotFoundException e)
			{
				OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
				throw e;
			}
		}
		return inputStream;
	}

	/* Resolve a raw resource id for a raw resource file
	 * @param fileName file to resolve the resource ID for
	 * @param resources resource manager
	 * @param packageName name of the package to perform the resolve on
	 * @return raw resource id of specified resource
	 */
	int getRawResourceId(String fileName, Resources resources, String packageName)
	{
		int result = 0;
		
		// Resource names hold no directory, so theme/file becomes theme_file
		String path = this.themeName + "_" + fileName;
		// The lookup uses the name themeName + underscore + fileName in the "raw" type of
		// packageName.
		result = resources.getIdentifier(path, "raw", packageName);
				
		return result;
	}

	/*
	 * Returns a HashMap instance constructed from an XML file.
	 * <p/>
	 * The file format is that used by properties lists.
	 * @param assetName The file to read in
	 * @param context application context
	 * @param subDirectory
	 * @return a hash map containing the objects defined by the properties list.
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 */
	public HashMap<String, Object> hashMapWithContentsOfXMLFile(String assetName, Context context, String subDirectory)
	{
		// Reads a flat list of pairs. The text of a <key> element names the next value, and the
		// value element's tag (string, integer, float, boolean) picks its type.
		if((assetName == null) || (assetName.isEmpty()))
		{
			throw new IllegalArgumentException("Invalid assetName specified");
		}
		if(context == null)
		{
			throw new IllegalArgumentException("Invalid context specified");
		}

        // TODO: Consider potential caching of hash maps based on asset Name / subDirectory etc.

		// Create hash map
		final int capacity = 10;
		// An empty document yields an empty map, not null.
		HashMap<String, Object> result = new HashMap<String, Object>(capacity);

		InputStream input = null;
		try
		{
			// Try to grab asset
			input = this.openAsset(assetName, context, subDirectory);

			// Create parser
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new InputStreamReader(input));

			// Parse
			int eventType = parser.getEventType();
			Object object = null;
			String key = null;
			String type = null;
			// When true, the next text event is taken as a key.
			boolean setKey = false;
			
			OffersLog.d("Theme", "Begin parsing document: " + assetName, false);
			
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				// Reset object
				object = null;
				
				if (eventType == XmlPullParser.START_DOCUMENT)
				{
					OffersLog.d("Theme", "Start document", false);
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					if (parser.getName().equals("key"))
					{
						// Set key state
						setKey = true;
					}
					else
					{
						setKey = false;

						// Cache type
						type = parser.getName();
					}
					OffersLog.d("Theme", "Start tag: " + parser.getName(), false);
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					// Text after a closing tag lies between elements
					setKey = false;
					type = null;
					OffersLog.d("Theme", "End tag: " + parser.getName(), false);
				}
				else if ((eventType == XmlPullParser.TEXT) && parser.isWhitespace() && !setKey && !"string".equals(type))
				{
					// Formatting whitespace between elements carries no key or value
				}
				else if (eventType == XmlPullParser.TEXT)
				{
					// setKey stays set only for the key's own text. After a value it is cleared,
					// so each key pairs with one value.
					boolean saveKey = false;
					if (setKey)
					{
						// Save key text
						key = parser.getText();
						saveKey = true;
					}
					else
					{
						// Parse object
						if (type.equals("string"))
						{
							object = parser.getText();
						}
						else if (type.equals("integer"))
						{
							// Non-numeric text throws NumberFormatException here. The catch below
							// turns it into an IllegalStateException.
							object = Integer.valueOf(parser.getText());
						}
						else if (type.equals("float"))
						{
							object = Float.valueOf(parser.getText());
						}
						else if (type.equals("boolean"))
						{
							// This yields true only for "true", ignoring case. Any other text
							// becomes false.
							object = Boolean.valueOf(parser.getText());
						}
						else
						{
							throw new IllegalStateException("Invalid type found when parsing document - " + type);
						}
						
						// Add pair
						OffersLog.d("Theme", "Parsed key '" + key + "' and object '" + object.toString() + "' (type = " + type + ")", false);
						// A repeated key replaces the earlier value. A value with no preceding key
						// is stored under a null key.
						result.put(key, object);

						// Reset key / object state
						key = null;
						object = null;
					}
					
					if (!saveKey)
					{
						// Reset key state
						setKey = false;
					}
				}
				else
				{
					OffersLog.e("Theme", "Unknown type");
				}
				
				// Move cursor to next part
				eventType = parser.next();
				
			}			
			OffersLog.d("Theme", "Finished parsing document", false);

		}
		catch (Throwable e)
		{
			// Any failure, including IOException from openAsset and parser errors, leaves as
			// IllegalStateException. The wrapped cause is e's own cause, not e itself.
			OffersLog.e("Offers", "Failed to access theme asset - Is the theme setup correctly?");
			if (e.getLocalizedMessage() != null)
			{
				throw new IllegalStateException(e.getLocalizedMessage(), e.getCause());
			}
			else
			{
				throw new IllegalStateException(e.getCause());
			}
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					OffersLog.e("Theme", "Failed to close theme asset");
				}
			}
		}
		
		return result;		
	}
	
	/* Load capabilities from theme - Adds to the capabilities ArrayList
	 *
	 */
	void loadCapabilities()
	{
        // TODO: Test for various capabilities and add if available
	}
	
	/* Determine if theme has a specific capability
	 * @param capability - capability to look for
	 * @return true if theme supports capability
	 */
	public boolean hasCapability(String capability)
	{	
		return this.capabilities.contains(capability);
	}
	
	/* Accessor for theme name
	 * @return name of theme
	 */
	public String name()
	{
		return this.themeName;
	}
}
