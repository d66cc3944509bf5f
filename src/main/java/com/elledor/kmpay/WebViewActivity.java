/*
 * Shows the payment page in a full-screen portrait WebView, posting the parameters PayTask built,
 * and turns the page's end states into a result broadcast limited to this app's package. Reaching
 * the return address, or pressing back after the success page, reports success; back elsewhere
 * asks before reporting cancellation.
 */
package com.elledor.kmpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class WebViewActivity extends Activity {

	private WebView mWebView;
	private String mCurrentWeb;

	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestFeature must run before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mWebView=new WebView(this);
		setContentView(mWebView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		String outerParams = getIntent().getStringExtra("outer_params");
		// Sends the already encoded parameter string as the POST body.
		mWebView.postUrl(KMPayConfig.URL, outerParams.getBytes());
		// Exposes JsInterface to page scripts as AndroidWebView; its call shows a toast and closes
		// this activity.
		mWebView.addJavascriptInterface(new JsInterface(this), "AndroidWebView");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { 
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // KitKat
		}
		mWebView.setWebViewClient(new WebViewClient(){

			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Records every intercepted address so the back key can tell whether the success
				// page was reached.
				mCurrentWeb=url;

				// Keeps web addresses inside this WebView instead of opening a browser.
				if(url.startsWith("http:") || url.startsWith("https:") ) {                
					view.loadUrl(url);
					return true;
				}
				// The custom return scheme marks a finished payment, so success is broadcast and
				// the activity closes; other schemes get default handling.
				if(!TextUtils.isEmpty(url) && url.startsWith(KMPayConfig.RETURN_URL)){
					sendSucceedBroadcast();
					finish();
					return true;
				}
				return false;

			}
		});
	}
 
	public void sendInfoToJs(String msg){
		// quote as a JS string literal so the message cannot break out of the call
		mWebView.loadUrl("javascript:showInfoFromJava("+JSONObject.quote(msg)+")");
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			// Back after the success page reports success without asking.
			if(!TextUtils.isEmpty(mCurrentWeb) && mCurrentWeb.startsWith(KMPayConfig.PAY_SUCCEED)){
				sendSucceedBroadcast();
				finish();
			}else{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				Dialog dialog = alert.setMessage("是否取消支付")
						.setPositiveButton("取消支付",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										sendCancelBroadcast();
										finish();
									}

								})
						.setNegativeButton("继续支付",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				// Back or an outside touch cannot dismiss the dialog, so the user must choose
				// cancel or continue.
				dialog.setCancelable(false);
				dialog.show();
				// Consumes the key so default back handling does not close the activity under the
				// dialog.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendSucceedBroadcast(){
		Intent intent = new Intent(KMPayConfig.ACTION_PAY_RESULT);
		intent.putExtra(KMPayConfig.RESULT_CODE, KMPayConfig.RESULT_SUCCEED);
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	private void sendCancelBroadcast(){
		Intent intent = new Intent(KMPayConfig.ACTION_PAY_RESULT);
		intent.putExtra(KMPayConfig.RESULT_CODE, KMPayConfig.RESULT_CANCELED);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
