/*
 * Drives a scan through Android's picture intents and zxing. A button starts the camera or a
 * picker, and onActivityResult gets the picture back. loadPicture turns it into a Bitmap,
 * decodeQRCode extracts the text, and handleScanResult routes that text to the book result screen,
 * a web page or the status line. Each failure stops the chain and is reported through showStatus,
 * which sets the status text and shows a toast.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.Def;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result.BookQRCodeScanResultActivity;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result.QRCodeScanResultAsyncTask;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result.ScanResultItem;
import com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.scan.result.ScanResultManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code from a picture: the camera takes one (MediaStore.ACTION_IMAGE_CAPTURE) or one is
 * picked (ACTION_GET_CONTENT), and the activity result carries it back, either as a content uri
 * or as the camera's "data" bitmap. The code in it is decoded with zxing.
 *
 * A book code has the form
 *     Def.Scan.scanResultPrefix + "/" + book number + "/" + query id
 * e.g. "http://vendor.example/sao/00101112/top_page". The book's data id is Def.Scan.dataIdPrefix
 * followed by the book number ("android_00101112"), and the query id is everything after the
 * second slash, taken as it is ("top_page"). The pair is looked up in that book's QR_map through
 * ScanResultManager, and the entries found are shown by BookQRCodeScanResultActivity.
 * Any other http or https text is handed to QRCodeScanResultAsyncTask, which opens it as a web
 * page. Other text is only shown here.
 */
public class QRCodeScanActivity extends Activity {
	
	// 日志
	private static final String TAG = QRCodeScanActivity.class.getSimpleName();
	private static final String TAG_CH = "二维码扫描页";
	
	// request codes
	private static final int REQUEST_CODE_CAPTURE = 1;
	/**
	 * onActivityResult answers only these two codes; any other request goes to super and is
	 * otherwise ignored.
	 */
	private static final int REQUEST_CODE_PICK = 2;
	
	// The picture handed to the result screen is at most this wide and high, in dp.
	private static final float RESULT_IMAGE_MAX_SIZE_DP = 240f;
	
	// 视图
	private TextView statusTextView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_scan_activity);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG_CH);
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG_CH);
		MobclickAgent.onPause(this);
	}
	
	private void initViews() {
		statusTextView = (TextView) findViewById(R.id.qrcode_scan_status_text);
		
		findViewById(R.id.qrcode_scan_camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startForPicture(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAPTURE);
			}
		});
		
		findViewById(R.id.qrcode_scan_album_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startForPicture(intent, REQUEST_CODE_PICK);
			}
		});
		
		findViewById(R.id.qrcode_scan_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void startForPicture(Intent intent, int requestCode) {
		try {
			// If no installed app handles the intent, the launch throws ActivityNotFoundException
			// and only a status message is shown.
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			showStatus("没有可以提供图片的应用");
		}
	}
	
	/**
	 * The picture comes back here; its QR code is decoded and the text dispatched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode != REQUEST_CODE_CAPTURE && requestCode != REQUEST_CODE_PICK) {
			return;
		}
		// Cancelled: nothing to scan.
		if (resultCode != RESULT_OK || data == null) {
			// A cancelled camera or picker ends here without any status message.
			return;
		}
		
		Bitmap picture = loadPicture(data);
		if (picture == null) {
			showStatus("无法读取图片");
			return;
		}
		
		String text = decodeQRCode(picture);
		if (text == null) {
			showStatus("未能识别图片中的二维码");
			return;
		}
		
		handleScanResult(text, picture);
	}
	
	/**
	 * A picked picture arrives as a uri; a camera without an output file returns a small bitmap
	 * under "data".
	 */
	private Bitmap loadPicture(Intent data) {
		Uri uri = data.getData();
		if (uri != null) {
			InputStream in = null;
			try {
				in = getContentResolver().openInputStream(uri);
				// decodeStream returns null for data that is not an image, which onActivityResult
				// reports as unreadable.
				return BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
				// Once a uri is present, its result is final: a failed read returns null here
				// without checking the "data" extra.
				return null;
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
			}
		}
		
		Bundle extras = data.getExtras();
		if (extras != null && extras.get("data") instanceof Bitmap) {
			return (Bitmap) extras.get("data");
		}
		return null;
	}
	
	/**
	 * Returns the text of the QR code in the picture, or null when none is found.
	 */
	private String decodeQRCode(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		// One ARGB int per pixel: a 480 x 640 picture needs 307200 ints.
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		
		LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		// HybridBinarizer turns the luminance into black and white using local thresholds before
		// the reader looks for a code.
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
		
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// TRY_HARDER makes the reader search longer; CHARACTER_SET decodes byte-mode content as
		// UTF-8, matching how the create screen encodes text.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		
		try {
			// QRCodeReader reads QR codes only; other barcode formats in the picture end in a
			// ReaderException.
			Result result = new QRCodeReader().decode(binaryBitmap, hints);
			return result.getText();
		} catch (ReaderException e) {
			Log.d(TAG, "no qr code found: " + e);
			return null;
		}
	}
	
	private void handleScanResult(String text, Bitmap picture) {
		// book code: <scanResultPrefix>/<book number>/<query id>
		String bookCodePrefix = Def.Scan.scanResultPrefix + "/";
		if (text.startsWith(bookCodePrefix)) {
			String rest = text.substring(bookCodePrefix.length());
			int separator = rest.indexOf('/');
			// Both the book number and the query id must be non-empty. With P as the prefix,
			// "P//x" gives separator 0, "P/123/" puts it at the last character, and "P/123" has
			// none. All of these fall through to the http check.
			if (separator > 0 && separator < rest.length() - 1) {
				String dataId = Def.Scan.dataIdPrefix + rest.substring(0, separator);
				// Only the first slash splits, so "P/1/a/b" gives the query id "a/b".
				String queryId = rest.substring(separator + 1);
				showBookScanResult(text, picture, dataId, queryId);
				return;
			}
		}
		
		if (text.startsWith("http://") || text.startsWith("https://")) {
			Bundle bundle = new Bundle();
			bundle.putString("result", text);
			// The task receives the text under the "result" key; execute returns at once, and this
			// screen does not wait for it.
			new QRCodeScanResultAsyncTask(this, bundle).execute();
		} else {
			showStatus("不支持的二维码: " + text);
		}
	}
	
	/**
	 * Opens the book result screen with the QR_map entries of the book and query (null when there
	 * are none, which that screen shows as an empty list) and the picture, shrunk to fit
	 * RESULT_IMAGE_MAX_SIZE_DP.
	 */
	private void showBookScanResult(String text, Bitmap picture, String dataId, String queryId) {
		// Looked up with the data id and query id built in handleScanResult; the list is passed on
		// as it is.
		ArrayList<ScanResultItem> scanResultItems = ScanResultManager.getInstance(this).getScanResultItems(dataId, queryId);
		
		Bitmap shownPicture = picture;
		float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RESULT_IMAGE_MAX_SIZE_DP, getResources().getDisplayMetrics());
		int largerSide = Math.max(picture.getWidth(), picture.getHeight());
		if (largerSide > maxSize) {
			// At density 2.0 maxSize is 480 pixels, so a 1200 x 900 picture scales by 0.4 to 480 x
			// 360. A picture already within the limit is passed on unscaled.
			float scale = maxSize / largerSide;
			// Math.max(1, ...) keeps a very thin picture from scaling to a zero dimension: 2000 x
			// 3 would give 480 x 0 and becomes 480 x 1.
			shownPicture = Bitmap.createScaledBitmap(picture,
					Math.max(1, (int) (picture.getWidth() * scale)),
					Math.max(1, (int) (picture.getHeight() * scale)), true);
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect; the encoded bytes go into
		// the intent as "barcode_bitmap".
		shownPicture.compress(Bitmap.CompressFormat.PNG, 100, out);
		
		Intent intent = new Intent(this, BookQRCodeScanResultActivity.class);
		// The scaled size is sent, not the original one, so it matches the PNG bytes.
		intent.putExtra("width", shownPicture.getWidth());
		intent.putExtra("height", shownPicture.getHeight());
		intent.putExtra("result", text);
		intent.putExtra("barcode_bitmap", out.toByteArray());
		intent.putParcelableArrayListExtra("scan_result_items", scanResultItems);
		startActivity(intent);
	}
	
	private void showStatus(String status) {
		// statusTextView is set in initViews; the toast is shown either way.
		if (statusTextView != null) {
			statusTextView.setText(status);
		}
		Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
	}
}
