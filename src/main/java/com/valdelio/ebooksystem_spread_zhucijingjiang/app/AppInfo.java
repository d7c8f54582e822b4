/*
 * Reads app-level identifiers. The per-install id is a random UUID written once to a private file,
 * then read back and kept in a static cache for the rest of the process. The channel string comes
 * from the application's manifest meta-data. The other private readers fetch meta-data in the same
 * way from a receiver, a service or an activity.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AppInfo {

	private static final String preferenceFileName = "app_preference";
	/**
	 * Cache for the install id; stays null until a call to zaxueDeviceId succeeds.
	 */
	private static String zaxueDeviceId = null;
	
	/**
	 * Synchronized, so concurrent first calls cannot each write a different UUID. If the file is
	 * missing, a fresh UUID is written first and then the file is read back as the id. Any failure
	 * becomes a RuntimeException and leaves the cache null, so the next call tries again.
	 */
	public static synchronized String zaxueDeviceId(Context context) {
		if(zaxueDeviceId == null)
		{
			try {
				File installation = new File(context.getFilesDir(), preferenceFileName);
				if(!installation.exists())
				{
					writeInstallationFile(installation);
				}
				zaxueDeviceId = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
	
		}
		return zaxueDeviceId;
	} 
	
    private static String readInstallationFile(File  filename) throws IOException {  
        RandomAccessFile f = new RandomAccessFile(filename, "r");  
        // The whole file is read as the id; for a file written by writeInstallationFile that is
        // the 36-character UUID text.
        byte[] bytes = new byte[(int) f.length()];  
        f.readFully(bytes);  
        f.close();  
        // Decodes with the platform default charset; UUID text is plain ASCII, so the round trip
        // through getBytes keeps it intact.
        return new String(bytes);  
    } 
	
    private static void writeInstallationFile(File  installation ) throws IOException 
    {  
        FileOutputStream out = new FileOutputStream(installation);  
        // Example id: 32 hex digits in five hyphen-separated groups, 36 characters in all.
        String id = UUID.randomUUID().toString();  
        try {
            out.write(id.getBytes());
        } catch (IOException e) {
            // a partial file would be read back as the id: drop it, so the next call writes anew
            installation.delete();
            throw e;
        } finally {
            // Closes the stream on success and on failure alike, after any partial file has been
            // deleted.
            out.close();
        }
    } 

	public static String channel(Context context) {
		// Returns null when the lookup fails with NameNotFoundException.
		return readMetaDataFromApplication(context, "UMENG_CHANNEL");
	}
	
	private static String readMetaDataFromApplication(Context context, String meta_data_name) {
		String value = null;
		try {
		    // GET_META_DATA is needed; without it the returned ApplicationInfo carries no metaData
		    // bundle.
		    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		    value = appInfo.metaData.getString(meta_data_name);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return value;
	}
	
	@SuppressWarnings("unused")
	private static String readMetaDataFromBroadCast(Context context, Class<?> clz, String meta_data_name) {
		String value = null;
		try {
		    ComponentName cn = new ComponentName(context, clz);
		    ActivityInfo info = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
		    value = info.metaData.getString(meta_data_name);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return value;
	}
	
	@SuppressWarnings("unused")
	private static String readMetaDataFromService(Context context, Class<?> clz, String meta_data_name) {
		String value = null;
		try {
		    ComponentName cn = new ComponentName(context, clz);
		    ServiceInfo info = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
		    value = info.metaData.getString(meta_data_name);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return value;
	}
	
	@SuppressWarnings("unused")
	private static String readMetaDataFromActivity(Activity activity, String meta_data_name) {
		String value = null;
		try {
		    ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
		    value = info.metaData.getString(meta_data_name);
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		return value;
	}	
	

}
