/*
 * Builds the main-menu screen. onCreateView inflates the layout, sets up the share controller and
 * then wires each menu entry to a handler in initViews. onResume refreshes the account name and
 * balance from UserManager's current user and starts page tracking, which onPause ends. Handlers
 * either open another activity (a web page, network status, about, feedback, test) or run an
 * update check whose result is written to updateStatusTextView. Views found in initViews are kept
 * in fields so that updateUI and the update callbacks can reach them later; several handlers also
 * report a "pos" event through statistic.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.NetworkStatusActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.test.TestActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateAgent;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateListener;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateResponse;
import com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateStatus;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;

import java.util.HashMap;
import java.util.Map;

public class MainMenuFragment extends Fragment {

	private final String TAG = MainMenuFragment.class.getSimpleName();
	/**
	 * Page name passed to both MobclickAgent.onPageStart and onPageEnd, so the two calls match the
	 * same string.
	 */
	private final String TAG_CH = "主菜单Fragment";

	/**
	 * Created on the first feedback tap and reused afterwards, so repeated taps share one
	 * FeedbackAgent.
	 */
	private FeedbackAgent umengAgent = null;

	private TextView backTextView = null;

	private TextView userInfoTextView = null;
	private TextView changeUserInfoTextView = null;

	private TextView userVerifyTextView = null;
	private TextView userBalanceTextView = null;

	private TextView shareTextView = null;

	private TextView newWordsBookTextView = null;

	/**
	 * Typed as View rather than TextView because only its click is used; the check result is
	 * written to updateStatusTextView instead.
	 */
	private View updateTextView = null;
	private TextView updateStatusTextView = null;

	private TextView bugReportTextView = null;

	private TextView aboutTextView = null;

	private TextView testTextView = null;

	/**
	 * Field-initialised share controller. initUMShare sets its content and platforms, and
	 * gotoShare opens its panel.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * The fragment lifecycle runs onCreateView before onResume, so the view fields are set when
	 * updateUI runs here. Each return to the screen re-reads the current user.
	 */
	@Override
	public void onResume() {
		super.onResume();

		this.loadData();
		this.updateUI();

		MobclickAgent.onPageStart(TAG_CH);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(TAG_CH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.main_menu_fragment,
				container, false);

		this.initUMShare();

		this.initViews(rootView);

		return rootView;
	}

	private boolean loadData() {

		return true;
	}

	/**
	 * Looks up each menu view and binds its click handler. The first four lookups are null-checked
	 * and skipped when the id is absent. Every later lookup is dereferenced directly, so the
	 * layout must contain those ids.
	 */
	private void initViews(View rootView) {
		backTextView = (TextView) rootView.findViewById(R.id.action_back_text);
		if (backTextView != null) {
			backTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MainMenuFragment.this.getActivity().finish();

					MainMenuFragment.this.statistic("back_btn");
				}
			});
		}

		userInfoTextView = (TextView) rootView.findViewById(R.id.action_user_info);
		if (userInfoTextView != null) {
			userInfoTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MainMenuFragment.this.tryGotoUserInfoViaWeb();
				}
			});
		}

		changeUserInfoTextView = (TextView) rootView.findViewById(R.id.action_change_user_info);
		if (changeUserInfoTextView != null) {
			changeUserInfoTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MainMenuFragment.this.gotoUserModificationActivity();
				}
			});
		}

		userVerifyTextView = (TextView) rootView.findViewById(R.id.user_charge_text);
		if (userVerifyTextView != null) {
			userVerifyTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Recharge needs a signed-in user. With no current user, a short toast appears
					// and no page opens.
					UserInfo curUserInfo = getCurUser();
					if (curUserInfo == null) {
						Toast.makeText(getActivity(),
								"请先登录", Toast.LENGTH_SHORT).show();
					} else {
						MainMenuFragment.this.gotoUserChargeActivity();
					}
				}
			});
		}

		// Display only: it gets no click handler and is filled by updateUI.
		userBalanceTextView = (TextView) rootView.findViewById(R.id.user_balance_text);
		

		shareTextView = (TextView) rootView.findViewById(R.id.action_share);
		shareTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MainMenuFragment.this.gotoShare();
			}
		});


		newWordsBookTextView = (TextView) rootView
				.findViewById(R.id.action_goto_new_words_book);
		newWordsBookTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainMenuFragment.this.gotoNewWordsBookActivity();
			}
		});

		updateTextView = rootView
				.findViewById(R.id.action_update_wrap);
		updateTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainMenuFragment.this.gotoUpdateActivity();
			}
		});

		bugReportTextView = (TextView) rootView.findViewById(R.id.action_bug_report);
		bugReportTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainMenuFragment.this.gotoBugReportActivity();
			}
		});

		aboutTextView = (TextView) rootView.findViewById(R.id.action_about);
		aboutTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainMenuFragment.this.gotoAboutActivity();
			}
		});

		updateStatusTextView = (TextView) rootView
				.findViewById(R.id.update_status_text);
		updateStatusTextView.setText("");

		TextView buyBookText = (TextView) rootView
				.findViewById(R.id.buy_book_textview);
		// On tap, the tap is recorded and the product link is handed to whatever app handles
		// ACTION_VIEW for it. The view is hidden only when the link string is empty.
		if (buyBookText != null) {
			String book_link = "http://product.dangdang.com/23559777.html";
			if (book_link != null && !book_link.equals("")) {
				buyBookText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						String book_link = "http://product.dangdang.com/23559777.html";
						if (book_link != null && !book_link.equals("")) {
							MainMenuFragment.this.statistic("buy_book_btn");
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse(book_link);
							intent.setData(content_url);
							MainMenuFragment.this.getActivity().startActivity(intent);
						}
					}
				});
			} else {
				buyBookText.setVisibility(View.GONE);
			}
		}
		
		testTextView = (TextView) rootView.findViewById(R.id.action_test);
		testTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainMenuFragment.this.gotoTestActivity();
			}
		});

		// Fills the account views straight away, so they are not blank before onResume calls
		// updateUI again.
		this.updateUI();
	}

	/**
	 * Falls back per field. With no user or an empty field, the account entry shows the
	 * account_info string and the balance shows "0". A user with username "reader01" and balance
	 * "12.5" shows those two strings instead. The views are only written when their fields are
	 * non-null, and the method returns true.
	 */
	private boolean updateUI() {
		UserInfo curUserInfo = getCurUser();

		if (userInfoTextView != null) {
			String text = getResources().getString(R.string.account_info);
			if (curUserInfo != null && curUserInfo.username != null
					&& !curUserInfo.username.equals("")) {
				text = curUserInfo.username;
			}
			userInfoTextView.setText(text);
		}

		if (userBalanceTextView != null) {
			String text = "0";
			if (curUserInfo != null && curUserInfo.balance != null
					&& !curUserInfo.balance.equals("")) {
				text = curUserInfo.balance;
			}
			userBalanceTextView.setText(text);
		}

		return true;
	}

	/**
	 * Reads the current user from UserManager's singleton. A null result means nobody is signed
	 * in, which updateUI and the recharge handler both check.
	 */
	private UserInfo getCurUser() {
		return UserManager.getInstance(getActivity()).getCurUser(
				getActivity());
	}

	/**
	 * Sends an "app_more_page" event with one "pos" attribute. For example, statistic("share_btn")
	 * sends {pos=share_btn}.
	 */
	private void statistic(String pos) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("pos", pos);
		MobclickAgent.onEvent(getActivity(), "app_more_page", args);
	}

	private void gotoUserLoginActivity() {
	}

	private void gotoUserRegistrationActivity() {
	}

	private void gotoUserInfoActivity() {
	}

	/**
	 * Routes on network type. With no connection, NetworkStatusActivity opens with a message. WAP,
	 * 2G and 3G ask first in a dialog, where the positive button opens the page and the negative
	 * one only dismisses. Wi-Fi opens the page directly. Any other value from DeviceUtil matches
	 * no case, and nothing happens.
	 */
	private void tryGotoUserInfoViaWeb() {
		String title = "提示";

		// network types as reported by DeviceUtil.getNetworkType
		int type = DeviceUtil.getNetworkType(getActivity());
		switch (type) {
		case DeviceUtil.NETWORK_INVALID:
			showNetworkStatusActivity("网络不给力\n"
					+ "请检查网络连接后重试");
			break;
		case DeviceUtil.NETWORK_WAP:
		case DeviceUtil.NETWORK_2G:
		case DeviceUtil.NETWORK_3G:
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage("亲, 你正在使用无线网络哟, 要继续吗?")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("继续",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									gotoUserInfoViaWeb();
								}
							})
					.setNegativeButton("不, 谢谢",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;
		case DeviceUtil.NETWORK_WIFI:
			gotoUserInfoViaWeb();
			break;
		}
	}

	/**
	 * The text travels as the "message" extra for NetworkStatusActivity to display.
	 */
	private void showNetworkStatusActivity(String message) {
		Intent intent = new Intent(getActivity(),
				NetworkStatusActivity.class);
		intent.putExtra("message", message);
		startActivity(intent);
	}

	/**
	 * CommonWebPageActivity reads the page address from the "url" key of the extras bundle.
	 */
	private void gotoUserInfoViaWeb() {
		String url = "http://www.study-app.example/index.php?c=passportctrl&m=show_userinfo_page&back_to_app=1&fr=user_center";

		Intent intent = new Intent(getActivity(),
				CommonWebPageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Editing the account goes through the same network check and web page as viewing it.
	 */
	private void gotoUserModificationActivity() {
		tryGotoUserInfoViaWeb();
	}

	/**
	 * Opens the recharge page with the same "url" extra as gotoUserInfoViaWeb, but without the
	 * network-type check.
	 */
	private void gotoUserChargeActivity() {
		String url = "http://www.ebookportal.example/index.php?c=salectrl&m=show_recharge_page&fr=user_center";

		Intent intent = new Intent(getActivity(),
				CommonWebPageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private boolean gotoNewWordsBookActivity() {

		return true;
	}
	/**
	 * Sets the share text and image, then registers two UMWXHandler instances with the same app
	 * id. The second is flagged with setToCircle(true) for the circle target. This uses
	 * getActivity(), so it must run while the fragment is attached, as it is in onCreateView.
	 */
	private void initUMShare(){
		// 配置需要分享的相关平台
				// 设置分享内容
		mController.setShareContent("咋学，考研神器，http://www.study-app.example/");
		// 设置分享图片, 参数2为图片的url地址
		mController.setShareMedia(new UMImage(getActivity(),
				"http://img.study-app.example/m-dl-icon-0826.png"));

		String appId = "YOUR_WECHAT_APP_ID";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appId);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	/**
	 * Opens the share panel configured by initUMShare, then records the tap.
	 */
	private void gotoShare() {
		// 是否只有已登录用户才能打开分享选择页
		mController.openShare(getActivity(), false);

		statistic("share_btn");
	}

	/**
	 * Shows a checking message, then picks one of two update agents: UpdateAgent when
	 * DeviceUtil.canUseSamaUpdate allows it, otherwise UmengUpdateAgent. Both have auto popup off,
	 * so the listener alone decides what to show, and forceUpdate starts the check. The tap is
	 * recorded right away, before any result arrives.
	 */
	private void gotoUpdateActivity() {
		this.updateStatusTextView.setText("正在检查更新...");
		if (DeviceUtil.canUseSamaUpdate(getActivity())) {
			UpdateAgent.setUpdateAutoPopup(false);
			UpdateAgent.setUpdateListener(new UpdateListener() {
				@Override
				public void onUpdateReturned(int status,
						com.valdelio.ebooksystem_spread_zhucijingjiang.update.app.UpdateResponse response) {
					// A result arriving after the fragment has left its activity is dropped.
					// Otherwise, view changes are posted to the UI thread. The final copies let
					// the inner Runnable read the callback's arguments.
					Activity ac = MainMenuFragment.this.getActivity();
					if (ac != null) {
						final int statusCode = status;
						final UpdateResponse resp = response;
						ac.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Context context = MainMenuFragment.this.getActivity();

								// Only UpdateStatus.YES shows the dialog. Every other status,
								// failures included, is reported as already up to date.
								switch (statusCode) {
								case UpdateStatus.YES: // has update
									MainMenuFragment.this.updateStatusTextView.setText("发现新版本");
									UpdateAgent.showUpdateDialog(context, resp);
									break;
								default:
									MainMenuFragment.this.updateStatusTextView.setText("已经是最新版本");
								}
							}
						});
					}
				}
			});
			UpdateAgent.forceUpdate(getActivity());
		} else {
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						com.umeng.update.UpdateResponse updateInfo) {
					Context mContext = MainMenuFragment.this.getActivity();
					// dropped when the fragment has left its activity meanwhile
					if (mContext == null) {
						return;
					}
					// Statuses 0 and 2 both show the update dialog, while 1 and 3 only change the
					// status text. Any other value leaves the checking message on screen.
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(mContext,
								updateInfo);
						break;
					case 1: // has no update
						MainMenuFragment.this.updateStatusTextView.setText("已经是最新版本");
						break;
					case 2: // none wifi
						UmengUpdateAgent.showUpdateDialog(mContext,
								updateInfo);
						break;
					case 3: // time out
						MainMenuFragment.this.updateStatusTextView.setText("网络不给力");
						break;
					}
				}
			});

			UmengUpdateAgent.forceUpdate(getActivity());
		}
		statistic("check_update_btn");
	}

	private void gotoBugReportActivity() {
		if (umengAgent == null) {
			umengAgent = new FeedbackAgent(getActivity());
		}
		umengAgent.startFeedbackActivity();

		statistic("feedback_btn");
	}

	/**
	 * Opens AboutActivity and records the tap. gotoTestActivity below opens TestActivity without
	 * recording anything.
	 */
	private void gotoAboutActivity() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		this.startActivity(intent);

		statistic("about_btn");
	}
	
	private void gotoTestActivity(){
		Intent intent = new Intent(getActivity(), TestActivity.class);
		this.startActivity(intent);
	}
}
