/*
 * Deletes everything under the app's cache directory, depth-first, so each folder's contents go
 * before the folder itself. The cache directory itself stays in place.
 */
package com.garsaza.SecondPhoneTextPink;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache directory.
 */
public class CacheManager
{
	public static void trimCache(Context ctx)
	{
		File[] children = ctx.getCacheDir().listFiles();
		if (children != null)
			for (File child : children)
				deleteDir(child);
	}

	private static void deleteDir(File file)
	{
		// listFiles returns null for a plain file, so recursion stops at files and only folders
		// are descended.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteDir(child);
		file.delete();
	}
}
