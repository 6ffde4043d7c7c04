/*
 * Static helpers with no instances. One reads a text asset into a single string; the other checks
 * an email address against Android's built-in address pattern.
 */
package com.fg.iloveny.Core;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Core
{
	private Core()
	{
	}

	public static String ReadAssetsFile(String path, Context context)
	{
		StringBuilder returnString = new StringBuilder();
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		String currentLine;
		try
		{
			inputStream = context.getResources().getAssets().open(path);
			inputStreamReader = new InputStreamReader(inputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			// Lines are joined with no separator, and on a read failure whatever was read so far
			// is returned, possibly empty.
			while ((currentLine = bufferedReader.readLine()) != null)
			{
				returnString.append(currentLine);
			}
		}
		catch (Exception e)
		{
			Log.e("iloveny", Log.getStackTraceString(e));
		}
		finally
		{
			// All three layers are closed; an exception on an earlier close skips the later ones.
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				if (inputStreamReader != null)
				{
					inputStreamReader.close();
				}
				if (bufferedReader != null)
				{
					bufferedReader.close();
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}

		return returnString.toString();
	}

	public static boolean IsValidEmail(String email)
	{
		// Null gives false instead of throwing.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
