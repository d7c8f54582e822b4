/*
 * Offers an image that, when tapped, downloads the latest app package through the system
 * DownloadManager; once the download completes, it opens the package installer and closes the host
 * activity. The click path runs initViews then downloadApp, which removes any old copy under the
 * fixed file name and enqueues the request. The receiver, registered only between onResume and
 * onPause, then matches the finished file by that same name. Page show and hide events and
 * analytics follow the resume/pause cycle, photo results are routed through QAManager, and inside
 * messages other than upload completion are relayed by id to an optional outside handler.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.FragmentWebViewLeakFree;
import com.valdelio.ebooksystem_spread_zhucijingjiang.main.channels.qa.QAManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ReadMoreFragment extends FragmentWebViewLeakFree
{
	private final String TAG = ReadMoreFragment.class.getSimpleName();
	
	private final String TAG_CH = "readmore_fragment";

	private ImageView readMoreImageView = null;

	private String bookUrl = "http://www.ebookapp.example/index.php?c=discovery_ctrl&m=eng_word_group_list&book_id=android_00101112&query_id=top_page";
	private String appUrl = "http://www.ebookapp.example/index.php?c=guanwang_ctrl&m=android&appname=ebookapp_android&channel=website&version=latest";
	
	/**
	 * Used by downloadApp as the target name in the public Downloads folder and by the receiver as
	 * the name a finished download must have to be installed, so both sides must keep using this
	 * one field.
	 */
	private String apkFileName = "ebookapp_latest.apk";

	/**
	 * Upload-completion messages are dropped here; every other id is relayed to the outside
	 * handler, and any exception is printed rather than thrown.
	 */
	private Handler insideHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			try
			{
				switch (msg.what)
				{
					case QAManager.UPLOAD_DONE:
						break;
						
					default:
						sendOutsideMessage(msg.what);
						break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	private Handler outsideHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.readmore_fragment, container, false);

		initViews(rootView);

		updateView();

		return rootView;
	}

	private void loadData()
	{

	}

	private void initViews(View rootView)
	{
		readMoreImageView = (ImageView) rootView.findViewById(R.id.readmore_image_view);
		if (null != readMoreImageView)
		{
			readMoreImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					downloadApp();
				}
			});
		}
	}

	private void updateView()
	{
		if (null != webAppInterface)
		{
			webAppInterface.updateWebView();
		}
	}
	
	private void downloadApp()
	{
		try
		{
			DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = Uri.parse(appUrl);
			DownloadManager.Request request = new DownloadManager.Request(uri);

			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			File apkFile = new File(path, apkFileName);
			// Deleting an earlier copy frees the fixed name for the new download, which the
			// receiver later matches by name.
			if (apkFile.exists())
			{
				apkFile.delete();
			}

			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName);

			request.setVisibleInDownloadsUi(true);

			// The returned download id is not kept; the receiver instead identifies this download
			// by its file name.
			dm.enqueue(request);
		}
		catch (Exception e)
		{
			// Any failure, such as a missing activity or download service, falls back to a short
			// toast pointing the user to the website.
			e.printStackTrace();
			
			Toast.makeText(getActivity(), "下载遇到问题, 请尝试到官网下载.\n官网地址: http://www.ebookapp.example", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the given path with the package-archive MIME type as a file URI in a new task; does
	 * nothing when the file is absent.
	 */
	private void installAPK(String fileName)
	{
		File file = new File(fileName);
		
		if (file.exists())
		{
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

	public void triggerEventOfPageShow()
	{
		if (null != webAppInterface)
		{
			webAppInterface.triggerEventOfPageShow();
		}
	}

	public void triggerEventOfPageHide()
	{
		if (null != webAppInterface)
		{
			webAppInterface.triggerEventOfPageHide();
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
				{
					DownloadManager.Query query = new DownloadManager.Query();

					// A missing extra yields id 0, which the query then filters on.
					long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					query.setFilterById(downLoadId);
					Cursor c = dManager.query(query);
					// Only the first row is read; a completed download whose local file is gone,
					// has no name, or is named differently from apkFileName is ignored.
					if (c.moveToFirst())
					{
						String fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
						if (null != fileName)
						{
							File file = new File(fileName);
							if (file.exists())
							{
								String theFileName = file.getName();
								if (null != theFileName && theFileName.equals(apkFileName))
								{
									Uri uri = Uri.parse("file://"+ file.toString());
									Intent installIntent = new Intent(Intent.ACTION_VIEW);
									installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
									getActivity().startActivity(installIntent);	
									getActivity().finish();
								}
							}
						}
					}
					// Closed whether or not a row was found.
					c.close();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Registered here and unregistered in onPause, so this fragment does not handle a download
		// that finishes while it is paused.
		getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		MobclickAgent.onPageStart(TAG_CH);
		
		triggerEventOfPageShow();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		getActivity().unregisterReceiver(receiver);

		MobclickAgent.onPageEnd(TAG_CH);
		
		triggerEventOfPageHide();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onPhotoOperationResult(int requestCode, int resultCode, Intent data)
	{
		// Only successful results are handled. With cropping supported, a taken photo is cropped
		// from QAManager's own capture (null URI), a selected photo is cropped from the picked
		// URI, and the crop result finishes the operation. Without cropping, take and select
		// results finish directly. Other request codes are left untouched, and errors are printed.
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				QAManager theQAManager = QAManager.getInstance(getActivity());

				if (QAManager.supportCrop)
				{
					if (requestCode == QAManager.TAKE_PHOTO)
					{
						theQAManager.cropImage(null);
					}
					else if (requestCode == QAManager.SELECT_PHOTO)
					{
						Uri uri = data.getData();
						theQAManager.cropImage(uri);
					}
					else if (requestCode == QAManager.CROP_PHOTO)
					{
						finishPhotoOperation(requestCode, resultCode, data);
					}
				}
				else
				{
					if (requestCode == QAManager.TAKE_PHOTO || requestCode == QAManager.SELECT_PHOTO)
					{
						finishPhotoOperation(requestCode, resultCode, data);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void finishPhotoOperation(int requestCode, int resultCode, Intent data) throws Exception
	{
		
	}
	
	/**
	 * 发送给外层的窗口一个UI消息
	 * 
	 * @param id
	 */
	private boolean sendOutsideMessage(int id)
	{
		// Returns false when no outside handler is set; otherwise sends a fresh message carrying
		// only the id and returns true.
		boolean ret = true;

		if (null == getOutsideHandler())
		{
			ret = false;
		}
		else
		{
			Message msg = getOutsideHandler().obtainMessage();
			msg.what = id;
			getOutsideHandler().sendMessage(msg);
		}

		return ret;
	}

	public Handler getOutsideHandler()
	{
		return outsideHandler;
	}

	public void setOutsideHandler(Handler outsideHandler)
	{
		this.outsideHandler = outsideHandler;
	}

}
