package com.fenbera.w2u.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

/**
 * Subclasses choose the cache name; it becomes both the subdirectory name and the file name
 * prefix.
 */
public abstract class FileCache
{
	private final File cacheDir;
	private final String cacheName;

	/**
	 * Constructs a FileCache object with a given name
	 * @param context The context
	 * @param cacheName The cache name
	 */
	public FileCache(Context context, String cacheName)
	{
		if (TextUtils.isEmpty(cacheName))
		{
			cacheName = "default";
		}
		this.cacheName = cacheName;

		// find the dir to save cached files
        String sdCardState = Environment.getExternalStorageState();
		// With external storage mounted, each cache name gets its own subdirectory. Otherwise all
		// caches share the internal cache dir and are kept apart only by the file name prefix.
		if (sdCardState.equals(Environment.MEDIA_MOUNTED))
		{
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir, "Android/data/com.fenbera.w2u/cache/"+ cacheName +"/");
		}
		else
		{
			cacheDir = context.getCacheDir();
		}
        AppLog.i("FileCache", "Use Cache DIR ("+ cacheDir.getAbsolutePath() +") ");

		// A failed mkdirs is only logged; later writes into the directory will fail.
		if (!cacheDir.exists())
		{
			boolean created = cacheDir.mkdirs();

            AppLog.i("FileCache", "Cache DIR does not exists. Creation of ("+ cacheDir.getAbsolutePath() + ") " + (created?"succeeded":"failed"));
		}
	}


	/**
	 * Gets and returns a file object from the cache for a given resource location
	 *
	 * @param url   The remote URL of the requested file
	 * @return      The file object
	 */
	public File getFile(String url)
	{
		// Returns a path only; the file may not exist yet.
		String filename = generateFilenameHashCode(url);

		File cachedFile = new File(cacheDir, filename);

		return cachedFile;
	}

	/**
	 * Generate a filename which is a string with:
	 * the cacheName + "-"
	 * + URLEncoded of the url for readability + hash code of the original url
	 * @param url The url of the resource
	 * @return The file name (without path)
	 */
	public String generateFilenameHashCode(String url)
	{
		String filename = "";
		try
		{
			// UTF-8 is always supported; if encoding still failed, the name would rest on the
			// prefix and the hash alone.
			filename = URLEncoder.encode(url, "UTF-8");
		}
		catch (UnsupportedEncodingException ignored)
		{
		}
		// Example: cacheName "img" and url "a b" give "img-a+b94307", where 94307 is "a
		// b".hashCode().
		filename = this.cacheName.concat("-").concat(filename).concat(String.valueOf(url.hashCode()));

        AppLog.i("FileCache", "Getting from Cache file: " + filename);
		return filename;
	}


    /**
     * Deletes all files in the cache directory.
     */
    public void clearAll()
    {
        // When the internal cache dir is in use, this deletes the files of every cache name there.
        // A non-empty subdirectory fails to delete and is only logged.
        FileCache.deleteFiles(this.cacheDir.listFiles());
    }

    /**
     * Remove all the old cached files which aren't in the keep list.
     * @param keepList The list of names from cache to keep.
     */
    public void removeAllCachedFilesExcept(final Set<String> keepList)
    {
        // keepList must hold generated file names, not URLs.
        FileCache.deleteFiles(this.cacheDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename)
            {
                return !keepList.contains(filename);
            }
        }));
    }

    /**
     * Deletes an array of cached files if not null
     * @param files The files to delete
     */
    private static void deleteFiles(File[] files)
    {
        // listFiles returns null when the directory is missing or can't be read.
        if (files == null)
		{
            return;
        }
        for (File f : files)
		{
			AppLog.i("FileCache", "Removing : "+ f.getName());
			boolean deleted = f.delete();
			if (!deleted)
			{
				AppLog.i("FileCache", "Remove failed for file: " + f.getName());
			}
        }
    }
}
