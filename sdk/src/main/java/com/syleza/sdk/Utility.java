/*
 * Static helpers for an analytics SDK, sharing one private SharedPreferences file whose name is
 * PREFS_STORE followed by the app's package name. A persisted random user id is created once and
 * reused. GCM registration feeds sendGCMIdToServer, which builds the common JSON (userId, appId
 * and a hash-derived appSecret) and hands it to sendJsonToServer. sendJsonToServer picks HTTP POST
 * or GCM upstream messaging from the stored "service" preference. Image fitting and padding,
 * permission checks and account email lookup are independent helpers.
 */
package com.syleza.sdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility
{
	private static final String LOG_TAG = Utility.class.getSimpleName();
	public static final String PREFS_STORE = "com.syleza.sdk.settings";
	private static final String HOST = "api.analytics.example";
	private static final String HASH_ALGORITHM = "SHA-1";
	private static final String BASE_URL = "https://api.analytics.example/qga/";
	private static final String SECRET_APPEND = "SECRET_APPEND_PLACEHOLDER";
	protected static final String QG_USER_ID = "QG_USER_ID";
	
	protected static final String PROFILE = "profiles";
	protected static final String EVENTS = "events";
	protected static final String USER_DETAILS = "user-details";
	
	private static final long NOT_PRESENT = -1;
	
	/**
	 * Appends the path and a trailing slash to BASE_URL, so EVENTS becomes BASE_URL followed by
	 * "events/".
	 */
	private static String getUrl(String path)
	{
		return BASE_URL+path+"/";
	}
	
	/**
	 * Returns the stored id, or on first call generates, commits and returns one. Generated ids
	 * are never negative, so they cannot collide with the NOT_PRESENT sentinel of -1. One
	 * hard-coded package name gets an id in int range instead of long range.
	 */
	protected static long setUserId(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
		long id = prefs.getLong(QG_USER_ID, NOT_PRESENT);
		if(id == NOT_PRESENT)
		{
			if(context.getPackageName().equals("com.syleza.demo"))
			{
				id = generateIntUserId();
			}
			else
			{
				id = generateUserId();
			}
			// commit writes synchronously, so the id is on disk before it is returned and a later
			// call reads the same value.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(QG_USER_ID, id);
			edit.commit();
			Log.d(LOG_TAG,"Generated: user id = "+id);
		}
		else
			Log.d(LOG_TAG,"Exists: user id = "+id);
		return id;
	}
	
	private static long generateUserId()
	{
		// Math.random is in [0,1), so the product rounds to a long between 0 and Long.MAX_VALUE.
		return Math.round(Math.random() * Long.MAX_VALUE);
	}
	
	private static long generateIntUserId()
	{
		// Result lies between 0 and 2147483647, so it fits in an int though it is stored as a
		// long.
		return Math.round(Math.random() * Integer.MAX_VALUE);
	}
	
	/**
	 * gcm.register blocks, so registration and upload run on a background task. If registration
	 * fails, the placeholder "NONE" is still sent as the GCM id.
	 */
	public static void logGCMId(final Context context, final String senderId, final String appId, final long userId)
	{
		AsyncTask<Void, Void, Void> generateGCMIdAsyncTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				String GCMId = getGCMIdFromGCMServer(context, senderId);
				Log.d(LOG_TAG, "GCM Id is "+GCMId);
				sendGCMIdToServer(GCMId, appId, userId, context);
				return null;
			}
		};
		generateGCMIdAsyncTask.execute();
	}
	
	/**
	 * Each setPreference overload opens the same store and commits synchronously; the boolean
	 * result of commit is ignored.
	 */
	public static void setPreference(String key, String value, Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public static void setPreference(String key, long value, Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.commit();
	}
	
	public static void setPreference(String key, boolean value, Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * Each getPreference overload returns defaultValue when the key is absent; a key stored under
	 * another type makes SharedPreferences throw ClassCastException.
	 */
	public static boolean getPreference(Context context, String key, boolean defaultValue)
	{
		return context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static long getPreference(Context context, String key, long defaultValue)
	{
		return context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE).getLong(key, defaultValue);
	}

	public static String getPreference(Context context, String key, String defaultValue)
	{
		return context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	/**
	 * Removes every key, QG_USER_ID included, so the next setUserId call generates a fresh id.
	 */
	public static void clearPreferences(Context context)
	{
		context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void log(LogLevel level, String tag, String message)
	{
		SdkUtils.log(level, tag, message);
	}
	
	public static void sendGCMIdToServer(String GCMId, String appId, long userId, Context context)
	{
		try
		{
			// The payload is the common fields plus "gcmId", posted to the PROFILE path.
			JSONObject obj = Utility.getBasicJson(appId, userId);
			obj.put("gcmId", GCMId);
			Utility.sendJsonToServer(obj, PROFILE, context);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Blocking call that must run off the main thread; any exception is logged and "NONE" is
	 * returned.
	 */
	public static String getGCMIdFromGCMServer(final Context context, final String senderId)
	{
		//  Register with GCM
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String regid = "NONE";
		try
		{
			regid = gcm.register(new String[]{senderId});
			Log.d("TEST", "Generated gcm id is "+regid);
		}
		catch(Exception e)
		{
			Log.d("TEST", "Error in generating gcm id");
			e.printStackTrace();
		}
		return regid;
	}
	
	/**
	 * appSecret depends only on appId, so equal appIds always give equal secrets; a JSONException
	 * leaves a partly filled object.
	 */
	public static JSONObject getBasicJson(String appId, long userId)
	{
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("userId", userId);
			obj.put("appId", appId);
			obj.put("appSecret",getAppSecret(appId));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Routing is read at send time: a "service" value equal to "ccs" in any case goes through GCM
	 * upstream using the stored "senderId" (null if never set). Anything else, including the
	 * default "http", goes to plain HTTP. Each sender starts its own task, so this outer task only
	 * chooses the route.
	 */
	public static void sendJsonToServer(final JSONObject obj, final String urlPath, final Context context)
	{
		AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				SharedPreferences prefs = context.getSharedPreferences(Utility.PREFS_STORE + context.getPackageName(), Context.MODE_PRIVATE);
				String serv = prefs.getString("service", "http");
				Log.d("Service", "Context is "+context.toString() + " value  of service "+serv);
				String senderId = prefs.getString("senderId", null);
				String urlStr = getUrl(urlPath);
				if(serv.equalsIgnoreCase("ccs"))
					sendJsonToServerCCS(context, urlStr, obj, senderId);
				else
					sendJsonToServerDefault(urlStr, obj);
				return null;
			}
		};
		sendJsonToAsyncTask.execute();
	}
	
	private static void sendJsonToServerCCS(final Context context, final String urlStr, final JSONObject obj, final String senderId)
	{
		AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				QG.getInstance();
				// Message ids come from a shared counter, so each upstream message in the process
				// gets a distinct id.
				String id = Integer.toString(QG.msgId.incrementAndGet());
				Log.d("CCS", "ccs senderId "+senderId);
				Bundle dataBundle = new Bundle();
				dataBundle.putString("url", urlStr);
				dataBundle.putString("info", obj.toString());
				try
				{
					// The target URL travels under "url" and the JSON text under "info"; an
					// IOException is logged and the message is dropped without retry.
					gcm.send(senderId+"@gcm.googleapis.com", id, dataBundle);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				return null;
			}
		};
		sendJsonToAsyncTask.execute();
	}
	
	private static void sendJsonToServerDefault(final String urlStr,final JSONObject obj)
	{
		AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				HttpURLConnection urlConnection  = null;
				try
				{
					urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
					// setDoOutput must be set before connect, or getOutputStream fails.
					urlConnection.setDoOutput(true);
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty ( "Host", HOST );

					urlConnection.connect(); 

					OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
					out.write(obj.toString());
					out.close();
					// Reading the response code waits for the server's reply; the response body is
					// never read.
					Log.d("test", "Response code " + urlConnection.getResponseCode());
					Log.d("test", "Response message " + urlConnection.getResponseMessage());
				}
				catch(MalformedURLException e)
				{
					e.printStackTrace();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs on success and on failure, so the connection is released in every case.
					if(urlConnection!= null)
						urlConnection.disconnect();
				}
				return null;
			}
		};
		sendJsonToAsyncTask.execute();
	}
	
	static String sha1hash(String secretKey)
	{
		// getBytes uses the platform default charset, so non-ASCII input hashes according to that
		// charset.
		return hashWithAlgorithm(HASH_ALGORITHM, secretKey.getBytes());
	}
	
	private static String hashWithAlgorithm(String algorithm, byte[] data)
	{
		MessageDigest hasher;
		try
		{
			hasher = MessageDigest.getInstance(algorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			// Returns null when the platform lacks the algorithm; callers then store a null
			// secret.
			return null;
		}
		return hashBytes(hasher, data);
	}
	
	/**
	 * Each digest byte becomes two lowercase hex digits, high nibble first. The & 0xF mask undoes
	 * sign extension, so byte -1 gives "ff" and 0x0A gives "0a". A SHA-1 digest of 20 bytes yields
	 * 40 characters.
	 */
	private static String hashBytes(MessageDigest hash, byte[] bytes)
	{
		hash.update(bytes);
		byte[] hashedBytes =  hash.digest();
		StringBuilder str = new StringBuilder();
		for (byte b : hashedBytes)
		{
			str.append(Integer.toHexString((b >> 4) & 0xF))
			.append(Integer.toHexString((b >> 0) & 0xF));
		}
		return str.toString();
	}
	
	protected static String getAppSecret(String appId)
	{
		return sha1hash(appId+SECRET_APPEND);
	}
	
	/**
	 * Fits the bitmap inside reqWidth x reqHeight keeping its aspect ratio, then pads it to
	 * exactly that size. Squares take the landscape branch. Any exception returns null. For
	 * example, 1000x1 into 100x100 gives newH = 1*100/1000 = 0, and createScaledBitmap rejects a
	 * zero height.
	 */
	public static Bitmap lessResolution (Bitmap b , int reqWidth, int reqHeight) 
	{
		try{

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            int height = b.getHeight();
            int width = b.getWidth();
            int newW = 0, newH = 0;
            if(height> width)
            {
                //Potrait image

                newH = reqHeight;
                // Example: 200x400 into 100x80 gives newH 80 and newW 200*80/400 = 40, which fits.
                newW = (width*reqHeight)/height;

                if(newW > reqWidth)
                {
                    newW = reqWidth;
                    newH = (height*reqWidth)/width;
                }

            }
            else
            {
                //Landscape Image
                newW = reqWidth;
                // Example: 400x200 into 100x100 gives newW 100 and newH 200*100/400 = 50, which
                // fits.
                newH = (height*reqWidth)/width;

                if(newH > reqHeight)
                {
                    newH = reqHeight;
                    newW = (width*reqHeight)/height;
                }

            }

            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;

            b = Bitmap.createScaledBitmap(b, newW, newH, false);

            // Clamping to the source size undoes any enlargement. For example, 50x25 into 100x100
            // is first scaled to 100x50, then back to 50x25, and padding fills the rest.
            if(newW > width) newW = width;
            if(newH > height) newH = height;

            b = Bitmap.createScaledBitmap(b, newW, newH, false);

            return pad(b, reqWidth, reqHeight);
        }

        catch(Exception ex){
            return null;
        }
    }
	
	/**
	 * Draws Src centred on a transparent ARGB_8888 bitmap of the requested size. With odd padding,
	 * the extra pixel goes right or bottom, because padding/2 rounds down. A source larger than
	 * the target gets no padding, is drawn at the origin and is cropped. Example: 100x50 into
	 * 100x100 draws at y = 25.
	 */
	static Bitmap pad(Bitmap Src, int reqWidth, int reqHeight)
    {
        // create a bitmap of the requested size
        Bitmap bmOut = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        Canvas can = new Canvas(bmOut);

        int padding_x = 0;
        int padding_y = 0;

        if(Src.getWidth() < reqWidth)
        {
            padding_x = reqWidth - Src.getWidth();
        }
        if(Src.getHeight() < reqHeight)
        {
            padding_y = reqHeight - Src.getHeight();
        }

        // draw source bitmap into center  
        can.drawBitmap(Src, padding_x/2, padding_y/2, null);

        return bmOut;
    }
	
	public static boolean checkPermission(Context context, String name)
	{
		// name is the bare permission suffix, such as "GET_ACCOUNTS". The check passes if either
		// the calling process or this one holds the permission.
		return context.checkCallingOrSelfPermission("android.permission." + name) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Returns the first account name, in AccountManager order, that matches the platform email
	 * pattern. Returns null when the permission is not granted or no name matches.
	 */
	protected static String getEmailFromAccounts(Context context)
	{
		if(!checkPermission(context, "GET_ACCOUNTS"))
			return null;
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts)
		{
			if (emailPattern.matcher(account.name).matches())
				return account.name;
		}
		return null;
	}
}
