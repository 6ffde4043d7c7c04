package com.fg.iloveny.Model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of every activity: the network state and the blocking requests to the web service.
 */
public class NetworkedActivity extends FragmentActivity
{
	/** Setting: base URL of the web service; every relative route is appended to it. */
	public static final String WEBSERVICE_URL_SETTING = "iloveny.webservice.url";
	/** Setting: base URL of the Google web APIs that the app calls by absolute URL. */
	public static final String GOOGLE_APIS_URL_SETTING = "iloveny.googleapis.url";
	/** Setting: base URL of the media host that an adventure's gallery images are relative to. */
	public static final String MEDIA_URL_SETTING = "iloveny.media.url";

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	// Screens call super.onCreate twice around setContentView; only the first pass may run the framework's.
	protected Boolean initAndroid = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		if (initAndroid)
		{
			super.onCreate(savedInstanceState);
		}
	}

	public static String GoogleApisUrl()
	{
		return System.getProperty(GOOGLE_APIS_URL_SETTING, "https://maps.googleapis.com/");
	}

	public static String MediaUrl()
	{
		return System.getProperty(MEDIA_URL_SETTING, "https://media.example/");
	}

	public Boolean checkForNetwork()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Blocks the calling thread; never call it on the UI thread.
	 */
	public JSONObject performRequestToWebserviceOnThread(String route, Boolean relative)
	{
		if (!checkForNetwork())
		{
			return null;
		}
		return PerformRequestToWebserviceOnThread(route, relative);
	}

	/**
	 * GET of the service's base URL plus the route (an absolute http(s) URL is used as it is).
	 * Returns the top-level JSON object of the answer, or null on any failure.
	 */
	public static JSONObject PerformRequestToWebserviceOnThread(String route, Boolean relative)
	{
		HttpURLConnection connection = null;
		try
		{
			String url = route.startsWith("http://") || route.startsWith("https://") ? route : System.getProperty(WEBSERVICE_URL_SETTING, "http://localhost:8080/api/") + route;
			connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (connection.getResponseCode() / 100 != 2)
			{
				return null;
			}

			InputStream inputStream = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = inputStream.read(buffer)) != -1)
			{
				body.write(buffer, 0, read);
			}
			inputStream.close();

			return new JSONObject(body.toString("UTF-8"));
		}
		catch (Exception e)
		{
			Log.e("iloveny", "request failed: " + route + " " + e);
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
