/*
 * Application subclass that runs app-wide setup once per process and keeps a static reference to
 * itself. onCreate stores that reference, then runs the setup steps in order: device and web
 * helpers, knowledge housekeeping, two push services, the notification pull alarm, and an
 * app-start statistic. Umeng push notification clicks go through notificationClickHandler.
 * Activities that register with addActivity are all finished by exit(). The static getAppId builds
 * a device-based id string from ANDROID_ID.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.notification.pull.NotificationPullManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.statistics.StatisticsManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.WebUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.xinge.XinGeUtil;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.LinkedList;
import java.util.List;

public class App extends Application {
	
	public static final String TAG=App.class.getSimpleName();
	/**
	 * Assigned in onCreate, so getInstance() returns null until the application has been created.
	 */
	private static App instance=null;

	/**
	 * Activities registered through addActivity, each held once, in registration order; exit()
	 * finishes them in that order.
	 */
	private List<Activity> activites=new LinkedList<Activity>();
	private PushAgent pushAgent=null;
	
	/**
	 * Umeng click callbacks. launchApp only logs, openActivity opens the feedback screen, and a
	 * custom action shows msg.custom as a long toast.
	 */
	UmengNotificationClickHandler notificationClickHandler=new UmengNotificationClickHandler()
	{
		@Override
		public void launchApp(Context context, UMessage msg) {
			Log.d(TAG, "[App::launchApp()] ...");
			
		}
		
		@Override
		public void openActivity(Context context, UMessage msg) {
			Log.d(TAG, "[App::openActivity()] ...");
			Intent intentToLaunch=new Intent(context, CustomFeedbackActivity.class);
			// The callback's context need not be an Activity, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
			intentToLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentToLaunch);
		}
		
		@Override
		public void dealWithCustomAction(Context context, UMessage msg) {
			 Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
		}
	};
	
	public static App getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any setup step runs, so getInstance() already returns this application while
		// those steps execute.
		instance=this;
		
		DeviceUtil.init(this);
		
		WebUtil.setContext(this);
		
		KnowledgeManager.startHouseKeeping(this);
		
		// 推送服务
		XinGeUtil.registerXG(this);
		
		// umeng message
		setupUmengPush();
		
		// 通知拉取闹钟
		NotificationPullManager.getInstance().start(this);
		
		// 发送App启动打点
		StatisticsManager.sendStaticsForAppStart();
		
	}
	
	private void setupUmengPush()
	{
		// 运行在自定义Activity中
		 FeedbackPush.getInstance(this).init(CustomFeedbackActivity.class, false);
		
		 // 推送服务
		 pushAgent=PushAgent.getInstance(this);
		 // The agent must exist before the click handler can be attached, which is why these two
		 // steps come in this order.
		 pushAgent.setNotificationClickHandler(notificationClickHandler);
		 
	}
	
	public void addActivity(Activity activity)
	{
		// The contains check is a linear scan; it keeps a second registration of the same activity
		// from being finished twice.
		if(!activites.contains(activity))
		{
			activites.add(activity);
		}
	}
	
	public void exit()
	{
		// Runs before the activities are finished; its boolean result is not used here.
		pushLearnRecord();
        for (Activity activity : activites) {
            activity.finish();
        }
	}
	
    public boolean pushLearnRecord()
    {
        return true;
    }
	
	
	public String getAppId()
	{
		return getAppId(this);
	}
    /**
     * Example: ANDROID_ID "abc" gives "mobile_android_abc". A null id becomes "" and gives just
     * "mobile_android_". An id that already starts with the prefix is returned unchanged.
     */
    public static String getAppId(Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(id==null)
            id = "";
        final String prefix = "mobile_android_";
        if(id!=null && !id.startsWith(prefix))
            id = prefix + id;
        return id;
    }
    
	@Override
	public void onTerminate() {
	  	Log.d("jess", "app onTerminate");
	}
	
	public  void exitApp()
	{
		// Ends the process immediately; registered activities are not finished first.
		System.exit(0);
	}
	
	/**
	 * Tests the FLAG_DEBUGGABLE bit of the application flags; any exception while reading them
	 * yields false.
	 */
	public static boolean isApkDebugable(Context context) {
	    try {
	        ApplicationInfo info= context.getApplicationInfo();
	        return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
	    } catch (Exception e) {

	    }
	    return false;
	}
	
}
