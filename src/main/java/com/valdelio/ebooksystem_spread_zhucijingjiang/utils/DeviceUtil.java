/*
 * Collects device and app facts: a persistent random install id, a device id, the current network
 * class, availability of the system download provider, app version, storage space, and a
 * once-per-day flag for channel logging. The install id and device id are cached in static fields.
 * init must run first: it loads or creates the install id in the id_conf preferences, then
 * resolves the device id, which falls back to the install id when the telephony id is null or
 * empty. The no-argument getters only return the cached values and give null before init. The
 * other methods read the system or preferences on every call and cache nothing.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.UUID;

public class DeviceUtil {
	
	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
	private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	
	/** 无效网络 */
	public static final int NETWORK_INVALID = 0;
	/** 代理网络 */
	public static final int NETWORK_WAP = 1;
	/** 低速网络 */
	public static final int NETWORK_2G = 2;
	/** 高速网络3G */
	public static final int NETWORK_3G = 3;
	/** WIFI网络 */
	public static final int NETWORK_WIFI = 4;
	
    /**
     * Set by the first getDeviceID(Context) call; later calls return it without querying telephony
     * again.
     */
    private static String deviceID = null;
    /**
     * Cached install id; null until it is loaded from or written to preferences.
     */
    private static String uuid = null;
    
	/**
	 * Order matters: the install id must exist before initIDs so that getDeviceID can fall back to
	 * it.
	 */
	public static void init(Context context) {
		uuid = getUUID(context);
		if(uuid == null){
			// Stores the new id in the cache only if the preferences commit succeeds, so uuid can
			// still be null afterwards.
			generateUUID(context);
		}
		initIDs(context);
	}
    
    private static void initIDs(Context context) {
        if (uuid == null) {
            uuid = getUUID(context);
        }
        if (deviceID == null) {
            // Called for its side effect of filling the deviceID cache.
            getDeviceID(context);
        }
    }
    
    /**
     * 使用TelephonyManager方案
     */
    public static String getDeviceID(Context context) {
    	if (deviceID != null) {
    		return deviceID;
    	}
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The fallback below uses the install id, which is null if neither init nor a stored id
        // supplied one.
        deviceID = telephonyManager.getDeviceId();
        if(deviceID == null || deviceID.equals("")) {
        	deviceID = getUUID(context);
        }
        return deviceID;
    }
    
    /**
     * 返回getDeviceID()函数结果
     */
    public static String getDeviceID() {
    	return deviceID;
    }
    
    public static String getUUID(Context context) {
    	if (uuid != null) {
    		return uuid;
    	}
        // A missing key yields null, which is not cached, so a later call reads preferences again.
        SharedPreferences prefs = context.getSharedPreferences("id_conf",Context.MODE_PRIVATE);
        uuid = prefs.getString("uuid", null);
        return uuid;
    }
    /**
     * 返回getUUID(Context context)函数处理结果
     */
    public static String getUUID() {
	    return uuid;
	}

	private static void generateUUID(Context context) {
		// A random UUID string, written under the same id_conf key that getUUID reads.
		String id = UUID.randomUUID().toString();
        final SharedPreferences prefs = context.getSharedPreferences("id_conf",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uuid", id);
        // commit writes synchronously and returns whether the write succeeded.
        boolean ret = editor.commit();
        if (ret)
            uuid = id;
	}

	
    @SuppressLint("NewApi")
	public static boolean canUseSamaUpdate(Context context)
    {
        // Two checks: the platform level must be at least Ice Cream Sandwich, and then the system
        // download provider must not be disabled.
        boolean canUse = false;
        
        // Android 4.0 以下不可用
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	return canUse;
        } else {
        	//>= Android 4.0 判断系统下载管理的状态，如果是关闭状态的话，也无法使用系统下载功能
        	canUse = true;
        }

        if(canUse)
        {
            try
            {
                // DEFAULT or ENABLED means the provider package is usable; any disabled state, or
                // an exception such as the package not being found, gives false.
                int state = context.getPackageManager().
                    getApplicationEnabledSetting("com.android.providers.downloads");
                if( state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ||
                    state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED )
                    canUse = true;
                else
                    canUse = false;
            }
            catch(Exception ex) {
            	canUse = false;
            }
        }

        return canUse;
    }
    
    /**
     * 获取网络类型
     */
    public static int getNetworkType(Context ctx) {
    	// WIFI is recognised by type name. MOBILE is split into WAP when a default proxy host is
    	// set, otherwise into fast or slow by radio type. Any other connected type stays
    	// NETWORK_INVALID, as does no connection.
    	int ret = NETWORK_INVALID;
    	ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo ni = cm.getActiveNetworkInfo();
    	if(ni != null && ni.isConnected()) {
    		String typeName = ni.getTypeName();
    		if(typeName.equalsIgnoreCase("WIFI")) {
    			ret = NETWORK_WIFI;
    		} else if (typeName.equalsIgnoreCase("MOBILE")) {
            	// A non-empty default proxy host counts as a WAP connection and skips the speed
            	// check.
            	final String proxyHost = Proxy.getDefaultHost();
            	final boolean is_wap = !TextUtils.isEmpty(proxyHost);
            	
            	if(is_wap) {
            		ret = NETWORK_WAP;
            	} else {
            		if(isFastMobileNetwork(ctx)) {
            			ret = NETWORK_3G;
            		} else {
            			ret = NETWORK_2G;
            		}
            		
            	}
            }
    	} else {
    		ret = NETWORK_INVALID;
    	}
    	return ret;
    }
    
    private static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Radio types not listed here fall through to false and count as slow.
        switch (telephonyManager.getNetworkType()) {

            // 3G
            case TelephonyManager.NETWORK_TYPE_UMTS: return true; // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return true; // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return true; // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return true; // 3G
            case TelephonyManager.NETWORK_TYPE_HSDPA: return true; // 3.5G
            case TelephonyManager.NETWORK_TYPE_HSUPA: return true; // 3.5G
            case TelephonyManager.NETWORK_TYPE_HSPA: return true; // 3.5G
            case TelephonyManager.NETWORK_TYPE_HSPAP: return true; // 3.5G
            case TelephonyManager.NETWORK_TYPE_EHRPD: return true; // ~ 1-2 Mbps

            // 4G
            case TelephonyManager.NETWORK_TYPE_LTE: return true;     // 4G

            // 2G
            case TelephonyManager.NETWORK_TYPE_1xRTT: return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_CDMA: return false; // ~ 14-64 kbps
            case TelephonyManager.NETWORK_TYPE_EDGE: return false; // ~ 50-100 kbps
            case TelephonyManager.NETWORK_TYPE_IDEN: return false; // ~ 25 kbps
            case TelephonyManager.NETWORK_TYPE_GPRS: return false; // ~ 100 kbps

            // unknow
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: return false;
        }
        return false;
    }
    
    private static final String PREF_CHANNEL_LOG_STATUS = "channel_log_status";
    /**
     * Compares today's yyyy-MM-dd text with the last stored day; with nothing stored, the empty
     * default never matches and the result is false.
     */
    public static boolean hasChannelLoged(Context context) {
    	String today = DateUtil.getYearMonthDay();
		String lastLogDay;
		SharedPreferences p = context.getSharedPreferences(PREF_CHANNEL_LOG_STATUS, Context.MODE_PRIVATE);
		lastLogDay = p.getString("channel_saved_last_day", "");
		if(today.equals(lastLogDay)) {
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * The caller supplies the day string; hasChannelLoged matches it only if it uses
     * DateUtil.getYearMonthDay's format.
     */
    public static void setChannelLoged(Context context, String today) {
    	SharedPreferences prefer = context.getSharedPreferences(PREF_CHANNEL_LOG_STATUS, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefer.edit();
    	editor.putString("channel_saved_last_day", today);
    	editor.commit();
    }

	/**
	 * 返回当前程序版本名
	 */
	public static String getAppVersionName(Context context) {
		// Stays empty if the package lookup fails.
		String appVersionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			appVersionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return appVersionName;
	}

	/**
	 * 返回当前程序版本号
	 */
	public static int getAppVersionCode(Context context) {
		// -1 marks a failed lookup.
		int versioncode = -1;
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versioncode;
	}
	
	public static boolean isMIUI() {
		String manufacturer = Build.MANUFACTURER;
		if (manufacturer != null) {
			// Compares the manufacturer string with a fixed name, ignoring case.
			return manufacturer.equalsIgnoreCase("Xiaomi");
		}
		return false;
	}
	
	public static boolean isFlyme() {
        try {
            // getMethod throws when Build has no public hasSmartBar method, so the result is true
            // exactly when that method exists; the method is never invoked.
            final Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }
	
	/**
	 * 返回设备当前空间信息
	 * @return 若出错，则出错部分的空间信息为0
	 */
    public static DeviceSpace getDeviceSpace() {
    	DeviceSpace deviceSpace = new DeviceSpace();
		
		try
		{
			// Internal space is measured on the data partition. Each side is zeroed on its own
			// failure, so an internal error still lets the external values be filled.
			File path = Environment.getDataDirectory();
			StatFs sf = new StatFs(path.getPath());
			// 获取单个存储块的大小(Byte)
			long blockSize = sf.getBlockSize();
			// 获取存储块总数量
			long blockCount = sf.getBlockCount();
			// 获取可用存储块数量
			long availCount = sf.getAvailableBlocks();
			
			// Bytes are block size times block count; for example, 4096-byte blocks with 1000
			// available give 4096000 bytes.
			deviceSpace.internalTotalSize = blockSize * blockCount;
			deviceSpace.internalAvailSize = blockSize * availCount;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			deviceSpace.internalTotalSize = 0;
			deviceSpace.internalAvailSize = 0;
		}
    	try {
    		// 判断是否有外部存储设备sdcard
    		String storageState = Environment.getExternalStorageState();
    		// Without mounted external storage, both external fields keep their initial 0.
    		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
    			File sdcardDir = Environment.getExternalStorageDirectory();

     	        StatFs sf = new StatFs(sdcardDir.getPath());
     	        // 获取单个存储块的大小(Byte)
     	        long blockSize = sf.getBlockSize(); 
    	        // 获取SDCard存储块总数量
   	            long blockCount = sf.getBlockCount();
   	            // 获取SDCard可用存储块数量
   	            long availCount = sf.getAvailableBlocks();
   	            
   	            deviceSpace.externalTotalSize = blockSize * blockCount;
   	            deviceSpace.externalAvailSize = blockSize * availCount;
    		}
    	} catch(Exception e) {
			e.printStackTrace();
    		deviceSpace.externalTotalSize = 0;
			deviceSpace.externalAvailSize = 0;	
    	}

		
		return deviceSpace;
    }
    
	public static boolean hasEnoughInternalSpace(long needSpaceInB) {
		// Reads storage afresh on each call. The check is inclusive: needing exactly the available
		// bytes passes, and a need of 0 always passes.
		DeviceSpace deviceSpace = getDeviceSpace();
		
		if(deviceSpace.internalAvailSize >= needSpaceInB) {
			return true;
		} else {
			return false;
		}
    }
    
	public static boolean hasEnoughExternalSpace(long needSpaceInB) {
		DeviceSpace deviceSpace = getDeviceSpace();
		
		// When no external storage is mounted, the available size is 0, so any positive need
		// fails.
		if(deviceSpace.externalAvailSize >= needSpaceInB) {
			return true;
		} else {
			return false;
		}
    }
}
