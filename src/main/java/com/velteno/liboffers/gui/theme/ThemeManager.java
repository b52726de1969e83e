package com.velteno.liboffers.gui.theme;

import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;

/*
ThemeManager

Manages the themes used by the offers library.

*/
public class ThemeManager 
{
	/**
	 * Created by the first getInstance call. After releaseInstance, the next getInstance builds a
	 * fresh manager with no cached themes.
	 */
	private static ThemeManager sharedInstance = null;
	private ArrayList<Theme> themes;
	private Theme currentTheme;
	
	/* Return the shared instance of this class
	 * @return shared ThemeManager instance
	 */
	public static ThemeManager getInstance()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new ThemeManager();
		}
		
		return sharedInstance;
	}
	
	/* Release the shared instance of this class
	 *
	 */
	public static void releaseInstance()
	{
		if (sharedInstance != null)
		{
			sharedInstance.shutdown();
			// Cleared after shutdown so hasSharedInstance reports false and getInstance does not
			// hand out the shut-down manager.
			sharedInstance = null;
		}
	}
	
	/* Test for existence of shared instance
	 * @return true if shared instance exists
	 */
	public static boolean hasSharedInstance()
	{
		return sharedInstance != null;
	}
	
	/* Constructor
	 *
	 */
	ThemeManager()
	{
		// Create theme list
		this.themes = new ArrayList<Theme>(2);
	}
	
	/* Shutdown this instance
	 * 
	 */
	public void shutdown()
	{
		OffersLog.d("OffersThemeManager", "ThemeManager shutdown", false);

		// Clear the theme array
		this.themes.clear();
		
		// Throw away all references..
		this.themes = null;
		// After this, themes is null and setTheme on this instance throws NullPointerException.
		// Get a new instance through getInstance instead.
		this.currentTheme = null;
	}
	
	/* Set the theme the offers GUI should use
	 * @param theme The theme to use
	 * @throws IllegalArgumentException
	 */
	public void setTheme(String theme) throws IllegalArgumentException, IllegalStateException
	{
		if (theme == null || theme.isEmpty())
		{
			throw new IllegalArgumentException("Invalid theme name specified");
		}
		
		// Work out whether theme currently exists
		Theme newThemeObject = null;
		// Themes are cached by name, so selecting a name again reuses the existing Theme object
		// instead of constructing a new one.
		for (Theme t : themes)
		{
			if (t.name().equals(theme))
			{
				// Theme exists in list
				newThemeObject = t;
				break;
			}
		}
		
		if (newThemeObject == null)
		{
			try
			{
				// Create new theme
				newThemeObject = new Theme(theme);
				
				// Add to theme list
				this.themes.add(newThemeObject);
			}
			catch (IllegalArgumentException e)
			{
				throw new IllegalStateException("Failed to create theme " + theme);
			}
		}
		
		// Set the new theme as the current theme
		this.setCurrentTheme(newThemeObject);

		// Re-initialise
		this.initialise();
	}
	
	/* Initialise theme manager - not implemented
	 *
	 */
	void initialise()
	{
		// Currently not implemented
	}
	
	/* Check for the existence of a capability within the active theme
	 * @return true if the capability exists, false otherwise
	 */
	public boolean activeThemeHasCapability(String capability)
	{
		// With no theme set, every capability query returns false.
		if (this.currentTheme == null)
		{
			// No theme set
			return false;
		}
		
		return this.currentTheme.hasCapability(capability);
	}
	
	/* Accessor for current theme
	 * @param newTheme new active theme
	 */
	void setCurrentTheme(Theme newTheme)
	{
		this.currentTheme = newTheme;
	}
	
	/* Acccessor for active theme
	 * @return active theme
	 */
	public Theme activeTheme()
	{
		return this.currentTheme;
	}
}
