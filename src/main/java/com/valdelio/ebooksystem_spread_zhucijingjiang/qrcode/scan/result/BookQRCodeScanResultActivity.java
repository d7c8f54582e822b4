/*
 * Shows the result of a book QR code scan: the decoded text, the code's image sized to a given
 * width and height, and a list of matching items, all taken from the launching intent's extras.
 * onCreate binds the views first and then fills them, because updateViews hands the items to the
 * adapter that initViews creates. Tapping an item stores the item's page args as a progress
 * bookmark for that book and query. It updates every existing match or creates a new one, then
 * builds the path to the book's rendered HTML page and opens it in CommonWebPageActivity. Page and
 * session timing are reported to MobclickAgent in onResume and onPause.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.UserDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark.Bookmark;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark.BookmarkManager;
import com.valdelio.ebooksystem_spread_zhucijingjiang.utils.ActivityUtil;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class BookQRCodeScanResultActivity extends Activity {
	
	// 日志
	private static final String TAG = BookQRCodeScanResultActivity.class.getSimpleName();
	/**
	 * Page name passed to MobclickAgent page start and end, so both calls must use the same
	 * string.
	 */
	private static final String TAG_CH = "扫码结果页";
	
	// request codes
	final private static int SCANNING_REQUEST_CODE= 1;
	
	// 视图
	private ImageView goBackImageView = null;
	private TextView scanResultTextView = null;
	private ImageView scanResultImageView = null;
	private ListView scanResultItemListView = null;
	/**
	 * Created only in initViews, and only when the list view is found; updateViews checks it for
	 * null before feeding it items.
	 */
	private ScanResultItemListViewAdapter scanResultItemListViewAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_scan_result_book_activity);
		// Order matters: updateViews writes into the views and adapter that initViews looks up and
		// creates.
		initViews();
		updateViews();
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
		// Paired with the page end and pause calls in onPause, so the time spent on this page is
		// measured between them.
		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() { 
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 初始化
	 * @return
	 */
	private boolean initViews() {
		
		boolean ret = false;
		
		// The do/while(false) block lets any failed lookup break out to the single return; ret
		// becomes true only when the list view was found and wired up.
		do {
			// goback image view
			
			goBackImageView = (ImageView) this.findViewById(R.id.go_back_image);
			if (null != goBackImageView) {
				goBackImageView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						finish();
					}
					
				});
			}
			
			// scan result text view
			
			scanResultTextView = (TextView) this.findViewById(R.id.scan_result_text);
			
			// scan result image view
			
			scanResultImageView = (ImageView) this.findViewById(R.id.scan_result_qrcode_image);
			
			// scan result item list view
			
			scanResultItemListView = (ListView) this.findViewById(R.id.scan_result_item_list);
			// Without the list view no adapter is made, so taps do nothing and updateViews leaves
			// the list empty.
			if (null == scanResultItemListView) {
				break;
			}
			
			scanResultItemListViewAdapter = new ScanResultItemListViewAdapter(this);
			
			scanResultItemListView.setAdapter(scanResultItemListViewAdapter);
			scanResultItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					// get scan result item
					
					ScanResultItem scanResultItem = (ScanResultItem)scanResultItemListViewAdapter.getItem(position);
					// getItem returns null for a position outside the data source, so the tap is
					// ignored.
					if (null != scanResultItem) {
						
						// bookmark management
						
						Context context = BookQRCodeScanResultActivity.this;
						
						// ---- get book marks with the same dataId
						
						List<Bookmark> bookmarks = BookmarkManager.queryBookmarks(context, 
								scanResultItem.dataId,
								null, 
								UserDataDef.BookmarkType.BOOKMARK_TYPE_PROGRESS, 
								scanResultItem.queryId);
						
						// ---- if book mark exists
						
						if (null != bookmarks && bookmarks.size() > 0) {
							// Every matching bookmark is overwritten with the newly scanned page
							// args and a fresh time, so several matches all end up pointing at the
							// same place.
							for (Bookmark bookmark : bookmarks) {
								if (null == bookmark) {
									continue;
								}
								// change scan result item's page args
								bookmark.bookmarkContent = scanResultItem.pageArgs;
								// Stored in seconds, e.g. 12345678 ms becomes 12345.
								bookmark.updateTime = (new Date()).getTime() / 1000;
								// save
								BookmarkManager.saveBookmark(context, bookmark);
							}
						}
						
						// ---- if book mark does not exist, creat it firstly
						
						else {
							// A new bookmark gets a random UUID as its id and the item's desc as
							// its name.
							Bookmark bookmark = new Bookmark();
							bookmark.bookId = scanResultItem.dataId;
							bookmark.bookmarkId = UUID.randomUUID().toString();
							bookmark.bookmarkName = scanResultItem.desc;
							bookmark.bookmarkContent = scanResultItem.pageArgs;
							bookmark.bookmarkType = UserDataDef.BookmarkType.BOOKMARK_TYPE_PROGRESS;
							bookmark.targetId = scanResultItem.queryId;
							BookmarkManager.saveBookmark(context, bookmark);
						}
						
						// prepare for activity transfer
						
						KnowledgeManager theKnowledgeManager = KnowledgeManager.getInstance(context);
						if (null != theKnowledgeManager) {
							// The book's local data path; a null or empty result means the book's
							// content can't be found, so a toast is shown instead of opening a
							// page.
							String url = theKnowledgeManager.getDataPathById(context, scanResultItem.dataId);
							if (null == url || url.equals("")) {
								Log.d(TAG, "找不到对应HTML：" + scanResultItem.dataId);
								Toast.makeText(context, "找不到页面:(", Toast.LENGTH_SHORT).show();
							} else {
								
								String pageId = "";
								// An item with no page id opens the book's index page.
								if (null == scanResultItem.pageId || scanResultItem.pageId.equals("")) {
									pageId = "index";
								} else {
									pageId = scanResultItem.pageId;
								}
								
								// E.g. path "/data/b1" with page id "ch2" gives
								// "/data/b1/render/ch2.html".
								url += "/" + "render" + "/" + pageId + ".html";
								
								String queryId = scanResultItem.queryId;
								// The query id is URL-encoded as UTF-8 so it can sit in the query
								// string; if encoding throws, the raw value is used.
								try {
									queryId = URLEncoder.encode(scanResultItem.queryId, "UTF-8");
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								// get
								
								String getArgs = "?book_id=" + scanResultItem.dataId + "&query_id=" + queryId;
								
								// start web view activity
								
								Intent commonWebPageActivityIntent = new Intent(context, CommonWebPageActivity.class);
								Bundle bundle = new Bundle();
								// Opened with auto_refresh true and the book page path, with the
								// query passed separately as get_args.
								bundle.putBoolean("auto_refresh", true);
								bundle.putString("url", url);
								bundle.putString("data_id", "");
								bundle.putString("page_id", scanResultItem.pageId);
								bundle.putString("get_args", getArgs);
								bundle.putString("post_args", "");
								commonWebPageActivityIntent.putExtras(bundle);
								context.startActivity(commonWebPageActivityIntent);
								// Plays the "push_right_in" animation for the screen change.
								ActivityUtil.showActivityCloseAnimation(context, "push_right_in");
								
								
							}
						}
						
					}
				}
				
			});
			ret = true;
		} while (false);
		return ret;
	}
	
	/**
	 * 更新
	 * @return
	 */
	private boolean updateViews() {
		
		boolean ret = false;
		
		do {
			
			Intent intent = getIntent();
			// A missing intent or extras leaves every view as laid out in XML and returns false.
			if (null == intent) {
				break;
			}

			Bundle bundle = intent.getExtras();
			if (null == bundle) {
				break;
			}
			
			// get image width and height
			
			int width = bundle.getInt("width");
			int height = bundle.getInt("height");
			
			// set view size
			
			LinearLayout.LayoutParams scanResultImageViewLayoutParams = new LinearLayout.LayoutParams(width, height);
			// Margins are given in dp and converted to pixels for the screen density, e.g. 30dp at
			// density 2.0 gives 60px.
			scanResultImageViewLayoutParams.topMargin =  (int) TypedValue.applyDimension(
				    TypedValue.COMPLEX_UNIT_DIP, 30f, getResources().getDisplayMetrics());
			scanResultImageViewLayoutParams.leftMargin = (int) TypedValue.applyDimension(
				    TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
			scanResultImageViewLayoutParams.rightMargin = (int) TypedValue.applyDimension(
				    TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
			scanResultImageView.setLayoutParams(scanResultImageViewLayoutParams);
			
			// get scan result
			
			String scanResult = bundle.getString("result");
			scanResultTextView.setText(scanResult);
			
			// get scan resuld bitmap and item list
			
			Bitmap barcodeBitmap = null;
			
			byte []barcodeBitmapBuf = bundle.getByteArray("barcode_bitmap");
			if (null != barcodeBitmapBuf) {
				// The encoded image bytes are decoded, then copied into a mutable RGB_565 bitmap
				// for display.
				barcodeBitmap = BitmapFactory.decodeByteArray(barcodeBitmapBuf, 0, barcodeBitmapBuf.length, null);
				
				barcodeBitmap = barcodeBitmap.copy(Bitmap.Config.RGB_565, true);
			}
			 
			// When no image bytes were passed, the bitmap is null and the image view shows
			// nothing.
			scanResultImageView.setImageBitmap(barcodeBitmap);
			
			// May be null; the adapter then reports zero rows.
			ArrayList<ScanResultItem> scanResultItems = bundle.getParcelableArrayList("scan_result_items");
			if (null != scanResultItemListViewAdapter) {
				scanResultItemListViewAdapter.setDataSource(scanResultItems);
			}
			
			ret = true;
		} while (false);
		return ret;
	}
	
	/**
	 * Cached in each row's tag so recycled rows skip the findViewById lookup.
	 */
	private class ScanResultItemListViewHolder {
		
		TextView scanResultItemTextView = null;
		
	}
	
	/**
	 * 扫描结果Item列表适配器
	 *
	 */
	private class ScanResultItemListViewAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		private List<ScanResultItem> dataSource = null;
		
		public ScanResultItemListViewAdapter (Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Replaces the whole list and tells the ListView to redraw its rows.
		 */
		public void setDataSource(List<ScanResultItem> dataSource) {
			this.dataSource = dataSource;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// A null data source counts as an empty list.
			return null == dataSource ? 0 : dataSource.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions and a null list both yield null, which callers check for.
			if (null != dataSource && position >= 0 && position < dataSource.size()) {
				return dataSource.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ScanResultItemListViewHolder listViewHolder = null;
			
			// A new row is inflated and given a holder; a recycled row reuses the holder stored in
			// its tag.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.qrcode_scan_result_book_list_item, null);
				
				listViewHolder = new ScanResultItemListViewHolder();
				
				listViewHolder.scanResultItemTextView = (TextView) convertView.findViewById(R.id.qr_scan_result_book_item_text);
		
				convertView.setTag(listViewHolder);
				
			} else {
				listViewHolder = (ScanResultItemListViewHolder)convertView.getTag();
			}
			
			if (null != listViewHolder) {
				String desc = "";
		
				ScanResultItem scanResultItem = (ScanResultItem)getItem(position);
				// A missing item or empty desc shows a blank row rather than the text of a
				// recycled row.
				if (null != scanResultItem && null != scanResultItem.desc && !scanResultItem.desc.equals("")) {
					desc = scanResultItem.desc;
				}
				
				listViewHolder.scanResultItemTextView.setText(desc);
				
			}
			
			return convertView;
		}
		
	}

}
