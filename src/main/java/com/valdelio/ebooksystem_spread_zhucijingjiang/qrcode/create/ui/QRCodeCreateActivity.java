/*
 * Encodes typed text as a QR code when the button is pressed. showQRCode checks the text and
 * converts the size from dp to pixels; createQRCodeBitmap has zxing build a module matrix and
 * paints it pixel by pixel. The bitmap then replaces whatever the image view showed before, and
 * visits are reported to Umeng analytics.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.qrcode.create.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.umeng.analytics.MobclickAgent;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows the QR code of the text typed in: the button encodes it with zxing and puts the code, as
 * a black-on-white bitmap, in the image view.
 */
public class QRCodeCreateActivity extends Activity {
	
	// 日志
	private static final String TAG = QRCodeCreateActivity.class.getSimpleName();
	/**
	 * Page name passed to MobclickAgent in onResume and onPause.
	 */
	private static final String TAG_CH = "二维码生成页";
	
	// side of the QR code bitmap, in dp
	private static final float QRCODE_SIZE_DP = 240f;
	
	// 视图
	private EditText inputEditText = null;
	private ImageView qrcodeImageView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_create_activity);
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
		inputEditText = (EditText) findViewById(R.id.qrcode_create_input);
		qrcodeImageView = (ImageView) findViewById(R.id.qrcode_create_image);
		
		findViewById(R.id.qrcode_create_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is read at click time, so each press encodes the current input.
				showQRCode(inputEditText.getText().toString());
			}
		});
		
		findViewById(R.id.qrcode_create_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void showQRCode(String text) {
		// Whitespace-only text is not empty, so it is encoded.
		if (text.length() <= 0) {
			Toast.makeText(this, "请输入要生成二维码的文字", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Converts 240 dp using the screen density: at density 3.0 the bitmap side is 720 pixels.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, QRCODE_SIZE_DP, getResources().getDisplayMetrics());
		try {
			qrcodeImageView.setImageBitmap(createQRCodeBitmap(text, size));
		} catch (WriterException e) {
			e.printStackTrace();
			Toast.makeText(this, "生成二维码失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	private Bitmap createQRCodeBitmap(String text, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// With UTF-8, Chinese and other non-Latin text is encoded as UTF-8 bytes, the same
		// character set the scan screen asks zxing to decode with.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		
		// The dimensions are read from the matrix rather than assumed to equal size.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major layout: pixel (x, y) sits at y * width + x, which matches the stride
				// of width given to setPixels.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
