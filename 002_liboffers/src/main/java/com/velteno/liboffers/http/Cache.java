/*
 * Stores Serializable objects as files in the app cache directory, one file per entry, each named
 * with a fixed prefix, the entry id and the expiry time in milliseconds after a "_-_" separator.
 * putCacheItemForId builds that name through createCacheFile, and getCacheItemForId finds it again
 * through findCacheFile by matching the id part. The two clear methods delete files by prefix
 * alone or by the parsed expiry. The only state is the context, whose cache directory each method
 * looks up afresh. For id "offerdata" and an expiry whose getTime() is 5000, the file is
 * ptocache_offerdata_-_5000.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

@EBean
public class Cache {
	/**
	 * Must be set before any method runs, since each one calls getCacheDir() on it.
	 */
	@RootContext
	Context context;

	/*
	 * Returns the object stored under this cache item ID, or null if it's not available.
	 */
	public Object getCacheItemForId(String cacheId) {
		if ((cacheId == null) || (cacheId.isEmpty() == true))
			throw new IllegalArgumentException("Bad ID");
		
		// The lookup matches any file whose id part equals cacheId, and the first listed match
		// wins. Expiry is not checked here, so an expired file is still returned until a clear
		// call deletes it.
		File cacheItem = findCacheFile(cacheId);
		if (cacheItem == null)
			return null;
		if (cacheItem.canRead() == false)
			return null;
		
		Object theObject = null;
		FileInputStream fis = null;
		
		// Any read or deserialisation failure is printed and leaves theObject null, so callers see
		// the same null as for a missing entry.
		try {
			fis = new FileInputStream(cacheItem);
			ObjectInputStream ois = new ObjectInputStream(fis);
			theObject = ois.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return theObject;
	}
	
	/*
	 * Saves theObject with id cacheId for spec expiryDate
	 */
	public void putCacheItemForId(String cacheId, Serializable theObject, Date expiryDate) {
		if ((cacheId == null) || (cacheId.isEmpty() == true))
			throw new IllegalArgumentException("Bad ID");
		
		if (theObject == null)
			throw new IllegalArgumentException("Null object");
		
		// A null file means the id would put the entry somewhere other than directly in the cache
		// directory, for example an id with a slash; the put is then skipped without an error.
		File newCacheFile = createCacheFile(cacheId, expiryDate);
		if (newCacheFile == null)
			return;
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = new FileOutputStream(newCacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(theObject);
			// Forces the written bytes to storage before the stream closes.
			fos.getFD().sync();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it, so one close
				// is enough.
				if (oos != null)
					oos.close();
				else if (fos != null)
					fos.close();
			} catch (IOException e) {}
		}
	}
	
	/*
	 * Deletes all cached items.
	 */
	public void clearCacheOfAllItems() {
		File cacheRootDirectory = this.context.getCacheDir();
		FilenameFilter fileNameFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String fileName) {
				// Matches the prefix anywhere in the name and ignores expiry, so every entry this
				// class wrote is removed.
				if (fileName.contains("ptocache_"))
					return true;
				return false;
			}
		};
		String[] cacheDirContents = cacheRootDirectory.list(fileNameFilter);
		for (String file : cacheDirContents) {
			File fileToDelete = new File(cacheRootDirectory + "/" + file);
			fileToDelete.delete();
		}
	}
	
	/*
	 * Clears out all cached items with an expire date before the date provided.
	 */
	public void clearCacheOfAllItemsExpiringBefore(final Date expiryDate) {
		File cacheRootDirectory = this.context.getCacheDir();
		FilenameFilter fileNameFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String fileName) {
				if (fileName.contains("ptocache_")) {
					final String EXPIRY_KEY = "_-_";
					int expiryKeyPosition = fileName.indexOf(EXPIRY_KEY);
					if (expiryKeyPosition == -1)
						return false;
					
					// Everything after the first separator is taken as the expiry in milliseconds;
					// a non-numeric tail makes the parse fail, and the file is kept.
					String timestamp = fileName.substring(expiryKeyPosition + EXPIRY_KEY.length(), fileName.length());
					Long fileExpiryTime = null;
					
					try {
						fileExpiryTime = new Long(timestamp);
					} catch (NumberFormatException e) {
						return false;
					}
					
					Long compareDate = expiryDate.getTime();					
					
					if (fileExpiryTime == null)
						return false;
					// Uses <=, so an entry expiring exactly at the given time is deleted too: a
					// file ending in _-_5000 goes for a date of 5000 or 6000 but stays for 4999.
					if (fileExpiryTime <= compareDate)
						return true;
				}
				return false;
			}
		};
		String[] cacheDirContents = cacheRootDirectory.list(fileNameFilter);
		for (String file : cacheDirContents) {
			File fileToDelete = new File(cacheRootDirectory + "/" + file);
			fileToDelete.delete();
		}
	}
	
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//	PRIVATE
	//	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private File findCacheFile(final String cacheId) {
		File cacheRootDirectory = this.context.getCacheDir();
		FilenameFilter fileNameFilter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String fileName) {
				// The id part still includes the "ptocache_" prefix, so it is compared with the
				// prefixed cacheId.
				int idEnd = fileName.indexOf("_-_");
				if (idEnd == -1)
					return false;
				
				String fileNameCacheId = fileName.substring(0, idEnd);
				if (fileNameCacheId.equals("ptocache_" + cacheId) == true)
					return true;
				
				return false;
			}
		};
		// list() gives null when the directory can't be read; that case and no match both return
		// null.
		String[] cacheDirContents = cacheRootDirectory.list(fileNameFilter);
		if ((cacheDirContents != null) && (cacheDirContents.length > 0))
			return new File(cacheRootDirectory + "/" + cacheDirContents[0]);
		return null;
	}

	private File createCacheFile(String uniqueID, Date expiryDate) {
		if (expiryDate == null)
			throw new IllegalArgumentException("No expiry set");
		if ((uniqueID == null) || (uniqueID.isEmpty() == true))
			throw new IllegalArgumentException("No ID set");
		
		// The prefix and separator here must stay the same as the ones the lookup and clear
		// filters search for.
		File rootDirectory = this.context.getCacheDir();
		
		StringBuilder sb = new StringBuilder();
		sb.append(rootDirectory.getPath());
		sb.append("/");
		sb.append("ptocache_");
		sb.append(uniqueID);
		sb.append("_-_");
		sb.append(expiryDate.getTime());
		
		File cacheFile = new File(sb.toString());
		if (isDirectlyInsideDirectory(rootDirectory, cacheFile) == false)
			return null;
		return cacheFile;
	}

	private boolean isDirectlyInsideDirectory(File directory, File file) {
		try {
			// Compares canonical paths, so "..", extra separators or symbolic links can't move the
			// file out of or below the cache directory; for id "a/b" the parent is ptocache_a, not
			// the cache directory, so the result is false.
			File parent = file.getCanonicalFile().getParentFile();
			return (parent != null) && parent.equals(directory.getCanonicalFile());
		} catch (IOException e) {
			// A path that can't be resolved counts as outside.
			return false;
		}
	}
}
