/*
 * Runs the app's main screen: a bottom bar with two tabs, each backed by a fragment that is
 * created on first selection and afterwards only hidden or shown inside R.id.content. onCreate
 * reads tab settings and intent extras, builds the tab views, then starts feedback sync, push
 * registration, a one-time channel log and an update check. onResume restores the last tab,
 * applies day or night bar colors from preferences, registers the render-mode receiver that
 * onPause unregisters, and opens a URL carried by a clicked push notification. Fragments call back
 * into the activity through insideHandler messages that switch tabs, turn back or menu key
 * interception on or off, and open pages. lastTabIndex is the shared state that ties tab
 * selection, fragment hiding, back-key forwarding and resume together.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;
import com.valdelio.ebooksystem_spread_zhucijingjiang.channel.ChannelLogTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.MessageDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.StudyDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.StudyDef.StudyType;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.feedback.CustomFeedbackActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.feedback.FeedbackHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMetaManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.PersonalCenterActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.ReadMoreFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.UrlFragment;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.statistics.StatisticsManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.studytype.SelectStudyTypeActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateAgent;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.valdelio.ebooksystem_spread_zhucijingjiang.xinge.XinGeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.android.tpush.XGPushClickedResult;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Page name passed to both MobclickAgent.onPageStart in onResume and onPageEnd in onPause, so
	 * the two calls must keep using the same value.
	 */
	private static final String TAG_CH = "咋学推广版启动页";
	
    /**
     * Action matched by broadcastReceiverForRenderMode; a broadcast with this action makes the
     * activity re-read the render mode and recolor the separator and tab bar.
     */
    public static final String broadcastActionForRenderMode = "com.valdelio.ebooksystem_spread_zhucijingjiang.Rendermode";
    
	enum FirstTabType
	{
		FAMOUS_BOOK, FAMOUS_VIDEO
	}
	
	/**
	 * Decides what a back press does when it is not forwarded to a fragment: EXIT_TO_BACKGROUND
	 * moves the task to the back, EXIT_TO_QUIT shows the ConfirmExit dialog.
	 */
	enum ExitMode
	{
		EXIT_TO_BACKGROUND, EXIT_TO_QUIT
	}
	
    /**
     * These values are also stored in lastTabIndex, and the handler's GOTO_HOME and GOTO_QA cases
     * pass the literals 0 and 1, so they must stay 0 and 1.
     */
    private static final int TAB_INDEX_FIRST_TAB = 0;
    private static final int TAB_INDEX_READMORE = 1;

    /**
     * Day and night colors chosen by updateViewAccordingToRenderMode; the separator uses the same
     * color in both modes, so only the tab bar visibly changes.
     */
    private int separatorColorDay = Color.parseColor("#2a2a2a");
    private int separatorColorNight = Color.parseColor("#2a2a2a");
    private int tabBarColorDay = Color.parseColor("#f7f5f5");
    private int tabBarColorNight = Color.parseColor("#373e4f");
    
    /**
     * Normal values are applied to both tabs by clearSelection, selected values to the chosen tab
     * by setTabSelection.
     */
    private int normalTextColor = Color.parseColor("#82858b");
    private int selectedTextColor = Color.parseColor("#fe710c");
    private int normalTabBgColor = Color.parseColor("#2a2a2a");
    private int selectedTabBgColor = Color.parseColor("#4e4e4e");
    
    private ExitMode exitMode = ExitMode.EXIT_TO_BACKGROUND;
    
    private LinearLayout separatorAboveTabBar = null;
    private LinearLayout tabBarLayout = null;
    
    private String firstTabTypeStr = "video";
    /**
     * Field initializers run top to bottom, so this must stay below firstTabTypeStr and above the
     * resource ids that read it; with "video", equalsIgnoreCase("book") is false and the video
     * drawables and title are used.
     */
    private FirstTabType firstTabType = firstTabTypeStr.equalsIgnoreCase("book") ? FirstTabType.FAMOUS_BOOK: FirstTabType.FAMOUS_VIDEO;
    
    private int firstTabResourceIdNormal = (firstTabType == FirstTabType.FAMOUS_BOOK) ? R.drawable.tab_famous_ebook_normal : R.drawable.tab_famous_video_normal;
    private int firstTabResourceIdSelected = (firstTabType == FirstTabType.FAMOUS_BOOK) ? R.drawable.tab_famous_ebook_selected : R.drawable.tab_famous_video_selected;
    /**
     * Filled in by loadData, because getString needs the activity's resources, which are not yet
     * usable while field initializers run.
     */
    private String firstTabText = "";
    
    /**
     * Page loaded by the UrlFragment that setTabSelection builds the first time tab 0 is chosen.
     */
    private String firstTabUrl = "http://www.app-host.example/index.php?c=fast_show_ctrl&m=show_book&id=fastdata:knode:1433209814646-1873077";
    
    private View firstTabLayout = null;
    private ImageView firstTabImageView = null;
    private TextView firstTabTextView = null;
    private UrlFragment firstTabFragment = null;
    
    private View readmoreLayout = null;
    private ImageView readmoreImageView = null;
    private TextView readmoreTextView = null;
    private ReadMoreFragment readmoreFragment = null;
    
    private FragmentManager fragmentManager = null;
    /**
     * -1 means no tab has been shown yet: onResume then picks TAB_INDEX_FIRST_TAB, and
     * hideFragments and triggerBackEvent do nothing.
     */
    private int lastTabIndex = -1;
    /**
     * When true, onKeyDown hands the back key to the current tab's fragment instead of leaving;
     * set from the launch intent and from handler messages.
     */
    private boolean shouldDisableBackKey = false;
    private boolean shouldDisableMenuKey = false;
    private MainFragment mainFragment = null;
    /**
     * Both fragments receive this handler through setOutsideHandler(), so they can ask the
     * activity to switch tabs, lock keys or open pages. A sender and this switch must use the same
     * MessageDef codes.
     */
    private Handler insideHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	try {
        		switch(msg.what){
        		case MessageDef.MSG_CHANNEL_GOTO_HOME:
        		{
        			setTabSelection(0);
        		}
        		break;
        		case MessageDef.MSG_CHANNEL_GOTO_QA:
        		{
        			setTabSelection(1);
        		}
        		break;
        		case MessageDef.MSG_FOR_DISABLE_SYSTEM_BACK_KEY:{
        		    Bundle bundle = msg.getData();
        		    // Only a bundle that carries the key changes the flag, so a message without it
        		    // leaves interception as it was.
        		    if (bundle != null && bundle.containsKey("disable_system_back_key") ){
        			    shouldDisableBackKey = bundle.getBoolean("disable_system_back_key", false);
        		    }
        		}break;
        		// Each key is optional: a present key turns interception on only for the value
        		// "disable" in any letter case, and off for anything else, including null. For
        		// example, a bundle with back_key "Disable" and no menu_key sets
        		// shouldDisableBackKey to true and leaves shouldDisableMenuKey unchanged.
        		case MessageDef.MSG_FOR_SET_ANDROID_KEYS:{
        		    Bundle bundle = msg.getData();
        		    if (bundle != null ){
        		    	if(bundle.containsKey("back_key") ){
        		    		String keyState = bundle.getString("back_key");
        		    		shouldDisableBackKey = (keyState != null && keyState.equalsIgnoreCase("disable")) ? true : false;
        		    	}
        		    	
        		    	if(bundle.containsKey("menu_key")){
        		    		String keyState = bundle.getString("menu_key");
        		    		shouldDisableMenuKey = (keyState != null && keyState.equalsIgnoreCase("disable")) ? true : false;
        		    	}
        		    }
        		}break;
        		case MessageDef.MSG_CHANNEL_GOTO_SELECT_STUDY_TYPE:{
        			
                    //launch the select-studytype activity if the user's study type has not been selected.
                    selectStudyType();
        			
        		}break;
        		case MessageDef.MSG_CHANNEL_GOTO_PERSONAL_CENTER:{
        		    gotoPersonalCenter();
        		}break;
        		case MessageDef.MSG_CHANNEL_GOTO_SCAN:{
        			gotoQRCodeScan();
        		}break;
        		// The url goes to showUrlOnNewActivity, which opens it in a separate
        		// CommonWebPageActivity; a missing or empty url is ignored.
        		case MessageDef.MSG_FOR_XINGE_OPEN_URL:
        		{
        			String key = "url";
        			
        			Bundle bundle = msg.getData();
        			if(bundle != null && bundle.containsKey(key)){
        				String url = bundle.getString(key);
        				if(url != null && url.length() > 0){
        					showUrlOnNewActivity(url);
        				}
        			}
        		}break;
        		default:
        		    break;
        		}
        	}
        	catch (Exception e){
        		e.printStackTrace();
        	}
        }
    };
    
    //begin: code for umeng feedback
    private FeedbackAgent feedbackAgent = null;
    private Conversation conversation = null;
    /**
     * Receives developer replies from conversation.sync and turns them into a single system
     * notification that opens CustomFeedbackActivity.
     */
    private SyncListener syncListener = new SyncListener(){
		@Override
		public void onReceiveDevReply(List<Reply> replies)
		{
			if(replies == null || replies.size() <= 0){
				return;
			}
			
			String content = null;
			// One reply shows its own text; several show a count, so three replies give the text
			// "收到3条回复" ("received 3 replies").
			if (replies.size() == 1){
				content = replies.get(0).content;
			}
			else{
				content = "收到" + replies.size() + "条回复";
			}
			
    		try{
    			
    			Context context = MainActivity.this;
    			NotificationManager  nm = (NotificationManager)  context.getSystemService(Context.NOTIFICATION_SERVICE);					
    			String tickerText = "您的反馈有了新的回复";
    			
    			Intent intentToLaunch = new Intent(MainActivity.this, CustomFeedbackActivity.class);
    			// REORDER_TO_FRONT brings an already running CustomFeedbackActivity forward rather
    			// than stacking another copy on it.
    			intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    			// Uptime in milliseconds is cast to int, so the request code normally differs
    			// between notifications and each gets its own PendingIntent.
    			int requestCode = (int)SystemClock.uptimeMillis();
    			PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT );

    			// The small icon is the app's own icon from its package info; if that lookup
    			// throws, the catch below skips the notification.
    			int iconId = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
    			
    			Notification noti = new NotificationCompat.Builder(MainActivity.this)
    			.setSmallIcon(iconId)
    			.setContentTitle(tickerText)
    			.setTicker(tickerText)
    			.setContentText(content)
    			.setAutoCancel(true)
    			.setContentIntent(contentIntent).build();

    			// Fixed id 0, so a newer reply notification replaces the previous one instead of
    			// adding another.
    			nm.notify(0, noti);	
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}		
		}
		@Override
		public void onSendUserReply(List<Reply> replies) {
			//nothing;
		}
    };
    //end: code for umeng feedback
    
    //begin: code for umeng push
    private PushAgent umengPushAgent = null;
    /**
     * Created when the activity object is built on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    public Handler umengHandler = new Handler();
    /**
     * Registering with the push service only triggers a feedback resync on the main thread; the
     * null check covers a conversation that setupUmengFeedback has not yet created.
     */
    public IUmengRegisterCallback umengRegisterCallback = new IUmengRegisterCallback(){

        @Override
        public void onRegistered(final String registrationId) {
            umengHandler.post(new Runnable() {
                @Override
                public void run() {
                	//sync feedback conversation
                	if(conversation != null){ 
                		conversation.sync(syncListener);
                	}
                }
            });
        }
    };
    
    public IUmengUnregisterCallback umengUnregisterCallback = new IUmengUnregisterCallback(){

        @Override
        public void onUnregistered(final String registrationId) {
            umengHandler.post(new Runnable() {
                @Override
                public void run() {
                	//sync feedback conversation
                	if(conversation != null){ 
                		conversation.sync(syncListener);
                	}
                }
            });
        }
    };
    //end:  code for umeng push
    
    private BroadcastReceiver broadcastReceiverForRenderMode = new BroadcastReceiver() {  
		
        @Override  
        public void onReceive(Context context, Intent intent)  
        {  
            String action = intent.getAction();
            if (action != null && action.equals(broadcastActionForRenderMode)){
            	updateViewAccordingToRenderMode();
            }
        }  
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        // loadData runs before initViews because initViews reads firstTabText and the first tab's
        // icon ids.
        loadData();
        
		setContentView(R.layout.main_activity);
    	
		fragmentManager = getSupportFragmentManager();
		FragmentManager.OnBackStackChangedListener listener = getListener();
		fragmentManager.addOnBackStackChangedListener(listener);

		// Failure to turn on WebView debugging is printed so it cannot stop the rest of onCreate.
		try {
			enableWebviewDebug();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // initViews must finish before the first setTabSelection in onResume, since
        // setTabSelection and clearSelection dereference the tab views without null checks.
        initViews();
        clearDataUpdateStatusIfNecessary();
        // Feedback is set up before push so that conversation already exists when the registration
        // callback posts its sync.
        setupUmengFeedback();
        setupUmengPush();
        sendChannelLog();
        checkAppUpdate();
	}
	
	/**
	 * Recomputes the first tab's icon ids and title from firstTabType, then reads the optional
	 * disable_back_key extra; a malformed intent is printed and leaves the defaults.
	 */
	private void loadData()
	{
		firstTabResourceIdNormal = (firstTabType == FirstTabType.FAMOUS_BOOK) ? R.drawable.tab_famous_ebook_normal : R.drawable.tab_famous_video_normal;
		firstTabResourceIdSelected = (firstTabType == FirstTabType.FAMOUS_BOOK) ? R.drawable.tab_famous_ebook_selected : R.drawable.tab_famous_video_selected;
		firstTabText = (firstTabType == FirstTabType.FAMOUS_BOOK) ? getString(R.string.tab_title_famous_ebook) : getString(R.string.tab_title_famous_video);
		
		try
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				Bundle bundle = intent.getExtras();
				if(bundle != null)
                {
					// Lets whoever starts this activity begin with back-key interception already
					// on.
					final String key = "disable_back_key";
					if(bundle.containsKey(key))
                    {
						shouldDisableBackKey = bundle.getBoolean(key, false);
				    }
                }
            }
        }
		catch (Exception e)
		{	
			e.printStackTrace();
		}
    }
    
	/**
	 * Adds this activity to App's list, then starts ChannelLogTask only when DeviceUtil reports
	 * that the channel has not been logged yet; errors are printed and ignored.
	 */
	private void sendChannelLog(){
		//get channel-id and log it once.
		try{
			
			//save current activity.
            App app = (App)getApplication();
			if(app != null){
			    app.addActivity(this);
		    }
			
			boolean hasLogedBefore = DeviceUtil.hasChannelLoged(app);
			if(! hasLogedBefore ){
				ChannelLogTask channelLogTask = new ChannelLogTask(this);
				channelLogTask.execute();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void clearDataUpdateStatusIfNecessary(){
	}
	
	@SuppressLint("NewApi")
	private void enableWebviewDebug(){
		// Only debuggable builds on API level 19 or later, the first level that has
		// WebView.setWebContentsDebuggingEnabled.
		if (App.isApkDebugable(MainActivity.this) && Build.VERSION.SDK_INT >= 19) { 
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}
	
	private OnBackStackChangedListener getListener() {
		return new OnBackStackChangedListener() {
			public void onBackStackChanged() {
				getSupportFragmentManager();
			}
		};
	}
    
	@Override
	public void onStart() {
		super.onStart();
	}    
    
	@Override
	public void onStop(){
	    super.onStop();
	}
    
    
	@Override
	public void onPause(){
	    // Balances registerReceiver in onResume; the two must stay paired, because unregistering a
	    // receiver that is not registered throws IllegalArgumentException.
	    super.onPause();
	    
	    //unregister tmp
	    unregisterReceiver(broadcastReceiverForRenderMode); 
	    
	    //begin: xinge
	    try{
	    	XinGeUtil.onActivityStop(this);
	    }
	    catch(Exception e){
			e.printStackTrace();	    
		}
	    //end: xinge
	    
        MobclickAgent.onPageEnd(TAG_CH);
        MobclickAgent.onPause(this);
	}
    
	@Override
	public void onResume(){
	    super.onResume();
	    
	    // Starts from the first tab and switches to the last shown tab once one exists.
	    int tabIndex = TAB_INDEX_FIRST_TAB;
	    try {
		    if (lastTabIndex >= 0) {
		    	tabIndex = lastTabIndex;
		    }
		    Log.d(TAG, "[onResume()] ..., tabIndex: " + tabIndex);
		    
		    // An unchosen study type is set to postgraduate here, before the lookups below read
		    // it.
		    if (shouldSelectStudyType()){
		    	KnowledgeManager.setCurStudyType(MainActivity.this, StudyDef.StudyType.STUDY_TYPE_POSTGRADUATE);
		    }
		    
		    // Only on the first resume: when no local knowledge metas exist for the current study
		    // type, the first tab is used.
		    if(lastTabIndex == -1)
		    {
		    	StudyType curStudyType = KnowledgeManager.getCurStudyType(MainActivity.this);
		    	List<KnowledgeMeta> knowledgeMetaList = KnowledgeMetaManager.getLocalMetas(MainActivity.this, curStudyType.studyTypeValue());
		    	if(knowledgeMetaList == null || knowledgeMetaList.size() <= 0){
		    		tabIndex = TAB_INDEX_FIRST_TAB;
		    	}
		    }
		    
		    // setTabSelection also stores the index in lastTabIndex, so the next resume returns to
		    // this tab.
		    setTabSelection(tabIndex);
		    
		    //update view;
		    updateViewAccordingToRenderMode();	    
		    
		    //register broadcast
		    registerReceiver();

	    }catch (Exception e){
	    	e.printStackTrace();
	    }

	    // Outside the try above, so statistics are still attempted when tab setup or receiver
	    // registration fails.
	    sendStatistics();
	    
	    //begin: xinge
	    boolean showedUrlFromXinge = false;
	    try{
	    	// The clicked-notification result may be null, in which case
	    	// processNotificationFromXinGe returns false without opening anything.
	    	XGPushClickedResult click = XinGeUtil.onActivityStart(this);
	    	showedUrlFromXinge = processNotificationFromXinGe(click);	    	
	    }
	    catch(Exception e){
			e.printStackTrace();	    
		}
	    //end: xinge
	    
        MobclickAgent.onPageStart(TAG_CH);
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see the intent that brought
		// this activity forward, not the one that first launched it.
		setIntent(intent);
	}
	
	private void setupUmengPush(){
        //umeng push
        umengPushAgent = PushAgent.getInstance(this);
        umengPushAgent.onAppStart();
        umengPushAgent.enable(umengRegisterCallback);
	}

	private void setupUmengFeedback(){
		this.feedbackAgent = new FeedbackAgent(this);
		feedbackAgent.openFeedbackPush();
		PushAgent.getInstance(this).enable();//返回消息的通知
		
		conversation = feedbackAgent.getDefaultConversation();
		conversation.sync(syncListener);
		
		//ensure the user contact is updated
		FeedbackHelper.updateContact(this, null);
	}
	
	/**
	 * DeviceUtil.canUseSamaUpdate picks the path: UpdateAgent with automatic popup, or Umeng's
	 * updater checking on any network and asking for full packages rather than deltas.
	 */
	private void checkAppUpdate(){
        //UmengUpdate
		boolean canUseSamaUpdate = DeviceUtil.canUseSamaUpdate(this);
		if (canUseSamaUpdate){
			UpdateAgent.setUpdateAutoPopup(true);
			UpdateAgent.update(this);	
		}
		else{
			UmengUpdateAgent.setUpdateOnlyWifi(false); 
			UmengUpdateAgent.setDeltaUpdate(false);
			UmengUpdateAgent.update(this);
		}
	}
	
    private void initViews() {
    	//separator
    	separatorAboveTabBar = (LinearLayout)findViewById(R.id.separator_above_tab_bar);
    	
    	//tab-layout
    	tabBarLayout = (LinearLayout)findViewById(R.id.tabbar_layout);
    	
    	//inflat tab-menu
		firstTabLayout = findViewById(R.id.famous_book_layout);
		
		firstTabImageView = (ImageView) findViewById(R.id.famous_book_image_view);  
		// Only these two lookups are null-checked; the later tab code assumes all six tab views
		// were found.
		if (firstTabImageView != null) {
			firstTabImageView.setImageResource(firstTabResourceIdSelected);  
		}
		
		firstTabTextView = (TextView) findViewById(R.id.famous_book_text_view);
		if (firstTabTextView != null) {
			firstTabTextView.setText(firstTabText);
		}

		readmoreLayout = findViewById(R.id.readmore_layout);
		
		readmoreImageView = (ImageView) findViewById(R.id.readmore_image_view);
		readmoreTextView = (TextView) findViewById(R.id.readmore_text_view);

		firstTabLayout.setOnClickListener(this);  
		readmoreLayout.setOnClickListener(this);
    }

	
	@Override  
    public void onClick(View v) {  
        switch (v.getId()) {
        case R.id.famous_book_layout:
        	setTabSelection(TAB_INDEX_FIRST_TAB);
        	break;
        case R.id.readmore_layout:  
        	setTabSelection(TAB_INDEX_READMORE);
            break;  
        default:  
            break;  
        }  
    }  
    
    /**
     * Hides only the fragment of lastTabIndex, since that is the only one setTabSelection left
     * visible; it must run before lastTabIndex takes the new index.
     */
    private void hideFragments(FragmentTransaction transaction) {
    	switch(lastTabIndex){
    	case TAB_INDEX_FIRST_TAB:
    	{
    		if(firstTabFragment != null){
    			transaction.hide(firstTabFragment);
    		}
    	}
    	break;
		case TAB_INDEX_READMORE:
		{
			if(readmoreFragment != null){
				transaction.hide(readmoreFragment);
			}
		}
		break;
	default:
		break;
    	}
    }
    
    /**
     * Going from tab 0 to tab 1: both tabs are reset, firstTabFragment is hidden, lastTabIndex
     * becomes 1, ReadMoreFragment is added the first time or shown later, notified, and the
     * transaction committed. A negative index returns before anything changes.
     */
    private void setTabSelection(int index) {  
    	if(index < 0)
    		return;
    	
        // 每次选中之前先清除掉上次的选中状态  
        clearSelection();  
        FragmentTransaction transaction = fragmentManager.beginTransaction();  
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况  
        hideFragments(transaction); 
        
        // Assigned only after hideFragments, which needs the previous value to know what to hide.
        lastTabIndex = index;
        switch (index) {  
        case TAB_INDEX_FIRST_TAB:
            // 当点击了第一个tab时，改变控件的图片和文字颜色  
        	firstTabLayout.setBackgroundColor(selectedTabBgColor);
        	firstTabImageView.setImageResource(firstTabResourceIdSelected);  
        	firstTabTextView.setTextColor(selectedTextColor);  

            if (firstTabFragment == null) {  
            	// Built once with the URL and handler; later selections just show it, so the
            	// loaded page stays as it was.
            	firstTabFragment = new UrlFragment(firstTabUrl);  
            	firstTabFragment.setOutsideHandler(insideHandler);
            	transaction.add(R.id.content, firstTabFragment);  
            } else {  
                transaction.show(firstTabFragment);  
            }
            
            // Called on every selection, including reselecting the tab already shown.
            firstTabFragment.triggerEventOfPageShow();
            
            break;  
        case TAB_INDEX_READMORE:
        	
            // 当点击了更多tab时，改变控件的图片和文字颜色  
        	readmoreLayout.setBackgroundColor(selectedTabBgColor);
        	readmoreImageView.setImageResource(R.drawable.tab_read_more_selected);  
        	readmoreTextView.setTextColor(selectedTextColor);  

            if (readmoreFragment == null)
            {  
            	readmoreFragment = new ReadMoreFragment();
            	readmoreFragment.setOutsideHandler(insideHandler);
            	transaction.add(R.id.content, readmoreFragment);  
            }
            else
            {  
                transaction.show(readmoreFragment);
            }
            
            //triggerEventOfPageShow
            readmoreFragment.triggerEventOfPageShow();
            
            break;
        default:
        	break;
        }  
        // commitAllowingStateLoss lets a selection arriving after state has been saved (for
        // example from a handler message) still run, at the cost of the change possibly being lost
        // on restore.
        transaction.commitAllowingStateLoss();  
    }  

    private void clearSelection() {  
    	firstTabLayout.setBackgroundColor(normalTabBgColor);
    	firstTabImageView.setImageResource(firstTabResourceIdNormal);  
    	firstTabTextView.setTextColor(normalTextColor);  
    	
    	readmoreLayout.setBackgroundColor(normalTabBgColor);
    	readmoreImageView.setImageResource(R.drawable.tab_read_more_normal);  
    	readmoreTextView.setTextColor(normalTextColor); 
    }
    
    //studyType
    private boolean shouldSelectStudyType(){
    	StudyType curStudyType = KnowledgeManager.getCurStudyType(MainActivity.this);
    	return curStudyType == StudyType.STUDY_TYPE_UNKNOWN;
    }
    
    private void selectStudyType(){	
    	//if study-type is not set, let the user set it by invoking SelectStudyTypeActivity.
    	boolean shouldSelectStudyType = shouldSelectStudyType();
    	
        if(shouldSelectStudyType){
        	Intent intent = new Intent(MainActivity.this, SelectStudyTypeActivity.class);
        	startActivity(intent);
        }
    }
    
    private void gotoPersonalCenter(){
        Intent intent = new Intent(MainActivity.this, PersonalCenterActivity.class);
        startActivity(intent);
        //View_1 向左侧移出
        //View_2 从右侧平移至原View_1的位置
        overridePendingTransition(R.anim.activity_enter_from_right_to_left, R.anim.activity_exit_from_right_to_left);
    }
    
    private void gotoQRCodeScan(){
    	Intent intent = new Intent(this, QRCodeScanActivity.class);
    	startActivity(intent);
        //View_1 向左侧移出
        //View_2 从右侧平移至原View_1的位置
        overridePendingTransition(R.anim.activity_enter_from_right_to_left, R.anim.activity_exit_from_right_to_left);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 101 to 103 belong to photo operations started from the first tab's page.
        // Their results are forwarded only when the result is OK.
        if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// photo operations started from the first tab's page
			case QAManager.TAKE_PHOTO:
			case QAManager.SELECT_PHOTO:
			case QAManager.CROP_PHOTO: {
				if (firstTabFragment != null) {
					firstTabFragment.onPhotoOperationResult(requestCode,
							resultCode, data);
				}
			}
				break;
			default:
                break;
			}
			

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    

    /**
     * Back presses are always consumed: forwarded to the tab's fragment when intercepted,
     * otherwise handled by exitMode; with EXIT_TO_BACKGROUND the task moves back and the activity
     * stays alive. A disabled menu key is also consumed; every other key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean shouldCallSuper = true;

         if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(shouldDisableBackKey){
        		triggerBackEvent();
        	}
        	else{
        		if (exitMode == ExitMode.EXIT_TO_BACKGROUND){
        			moveTaskToBack(true);
        		}
        		else{
        			ConfirmExit();
        		}
        	}
         }
         else if (keyCode == KeyEvent.KEYCODE_MENU && shouldDisableMenuKey) {
        	 // menu key disabled: consume the event
         }
         else{
 	        shouldCallSuper = super.onKeyDown(keyCode, event);
         }
         
         return shouldCallSuper;

     }
    
	/**
	 * Forwards the back press to the fragment of the current tab; with lastTabIndex -1 or a
	 * fragment not yet created, nothing happens.
	 */
	private void triggerBackEvent(){
		switch(lastTabIndex)
		{
		case TAB_INDEX_FIRST_TAB:
			if(firstTabFragment != null){
				firstTabFragment.onBackKeyPressed();
			}
		break;
		case TAB_INDEX_READMORE:
			if(readmoreFragment != null){
				readmoreFragment.onBackKeyPressed();
			}
		break;
		default:
		break;
		}
	}
	
	/**
	 * Yes kills this package's background processes, finishes the activity and ends the VM with
	 * System.exit(0); No only closes the dialog.
	 */
	public void ConfirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
		ad.setTitle("退出");
		ad.setMessage("确定要退出?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {			
                //完全退出应用程序
                ActivityManager activityMgr= (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                activityMgr.killBackgroundProcesses(getPackageName()); 

                finish();
                System.exit(0);		        
			}
		});
		
		
		ad.setNegativeButton("否", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int i)
			{
			}
		});
		ad.show();// 显示对话框
	}

	@Override
	public void onDestroy()
	{
		// Fragments get tryDestroy before super.onDestroy so they can release their resources
		// while the activity is still alive.
		if(firstTabFragment != null)
			firstTabFragment.tryDestroy();
		
		if(readmoreFragment != null)
			readmoreFragment.tryDestroy();
		
	    super.onDestroy();
	} 
	
	public void registerReceiver(){
		//register new;
		IntentFilter  filter   =   new  IntentFilter(); 
		filter.addAction(broadcastActionForRenderMode); 
		registerReceiver(broadcastReceiverForRenderMode, filter);
	}
	
	/**
	 * Reads "render-mode" from the "user_preference" file; "night" selects the night colors, while
	 * any other value or a missing entry keeps the day colors. The outer check skips the
	 * preference read when neither view was found.
	 */
	public void updateViewAccordingToRenderMode(){
		if (separatorAboveTabBar != null || tabBarLayout != null) {
			SharedPreferences sp = getSharedPreferences(
					"user_preference", Context.MODE_PRIVATE);

			int curSeparatorColor = separatorColorDay;
			int curTabBarColor = tabBarColorDay;

			String curRenderMode = sp.getString("render-mode", "day");
			if (curRenderMode != null && curRenderMode.equals("night")) {
				curSeparatorColor = separatorColorNight;
				curTabBarColor = tabBarColorNight;
			}

			if (separatorAboveTabBar != null) {
				separatorAboveTabBar.setBackgroundColor(curSeparatorColor);
			}

			if (tabBarLayout != null) {
				tabBarLayout.setBackgroundColor(curTabBarColor);
			}
		}
	}
	
	/**
	 * On a background thread, reports at most once per 24 hours: 86400000 ms is 24 × 60 × 60 ×
	 * 1000. On the first run the stored time is 0, so it reports; if last stored at T, a resume at
	 * T+25h reports and stores the new time. A failure before commit stores nothing, so the next
	 * resume tries again.
	 */
	private void sendStatistics(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String key = "last_activate_time_in_ms";
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(MainActivity.this);
					long lastActivateTime = sp.getLong(key, 0);
					long curTimeMillis = System.currentTimeMillis();

					// more than 24 hours since the last report
					boolean moreThan24Hours = lastActivateTime
							+ 86400000L < curTimeMillis;
					if (moreThan24Hours) {
						// 统计
						StatisticsManager
								.sendStaticsForMainTabShow();
						long activateTime = System
								.currentTimeMillis();
						// 将这个时刻记为上次启动时刻
						SharedPreferences.Editor editor = sp.edit();
						editor.putLong(key, activateTime);
						editor.commit();
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}

	//begin: 信鸽推荐通知
	private boolean processNotificationFromXinGe(XGPushClickedResult click){
		if(click == null){
			return false;
		}
		
		boolean showUrlFromXinge = false;
		try{
			Map<String, String> resultMap =  XinGeUtil.parseXinGeNotification(this, click);
			if(resultMap != null && resultMap.size() >= 0){
				String msgId = resultMap.get("message_id");
				String title = resultMap.get("title");
				
				String content = resultMap.get("content");
				String activityName = resultMap.get("activity_name");
				
				String customContent = resultMap.get("custom_content");
				
				if(customContent != null && customContent.length() > 0){
				    Map<String, String> result =  new Gson().fromJson(customContent, new TypeToken<HashMap<String, String>>() {}.getType());
				    
					if(result != null && result.size() > 0) {
						for (String key : result.keySet()) {
							String value = result.get(key);

							if (key != null && key.equalsIgnoreCase("url")) {
								showUrlFromXinge = true;
								showUrlOnNewActivity(value);
							}
						}
					}
				}
			}
		}catch(Exception e){
		    e.printStackTrace();
		    showUrlFromXinge = false;
		}
		
		return showUrlFromXinge;
	}
	//end: 信鸽推荐通知

	private void showUrlOnNewActivity(String url){
		if(url == null || url.length() <= 0){
			return;
		}
		
		Bundle b = new Bundle();	
    	b.putString("orientation", "portrait");			
    	b.putBoolean("auto_refresh", false);
    	b.putBoolean("disable_back_key", false);
    	
    	b.putString("url", url);
    	b.putString("data_id", "");
    	b.putString("page_id", "");
    	b.putString("get_args", "");
    	b.putString("post_args", "");
    
    	Intent intentToCommonWebView = new Intent(MainActivity.this, CommonWebPageActivity.class);
    	intentToCommonWebView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	intentToCommonWebView.putExtras(b);
    	startActivity(intentToCommonWebView);
	}
	
}
