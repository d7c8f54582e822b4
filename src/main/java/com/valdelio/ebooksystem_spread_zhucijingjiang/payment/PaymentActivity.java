/*
 * Shows a payment screen whose pay button never completes a purchase: both buttons leave the
 * caller with RESULT_CANCELED. The screen reports itself to Umeng analytics.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valdelio.ebooksystem_spread_zhucijingjiang.R;
import com.umeng.analytics.MobclickAgent;

/**
 * Billing stand-in: stands in for the payment SDK screen, which the app does not have. It shows
 * the test purchase, and paying always answers unpaid: the status says payment is unavailable
 * and the result is RESULT_CANCELED. Nothing is ever granted.
 */
public class PaymentActivity extends Activity {
	private static final String TAG = PaymentActivity.class.getSimpleName();
	private static final String TAG_CH = "支付页";
	
	/**
	 * Found in onCreate; pay runs only from the button set up there, so this is never null when
	 * pay uses it.
	 */
	private TextView statusTextView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_activity);
		
		statusTextView = (TextView) findViewById(R.id.payment_status_text);
		
		findViewById(R.id.payment_pay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
		
		findViewById(R.id.payment_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Set up front, so leaving by the back button, the system back key or any other way also
		// returns RESULT_CANCELED, even if pay is never pressed.
		setResult(RESULT_CANCELED);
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
	
	/**
	 * No payment service is present, so the purchase stays unpaid.
	 */
	private void pay() {
		// Pressing pay again only rewrites the same status text; the result never changes from
		// RESULT_CANCELED.
		statusTextView.setText("支付功能不可用，未支付");
		setResult(RESULT_CANCELED);
	}
}
