/*
 * Lets page JavaScript show its message as a short toast, then closes the hosting activity.
 */
package com.elledor.kmpay;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class JsInterface {
	
	private Activity mContext;
	
	public JsInterface(Activity activity) {
		mContext = activity;
	}
	
	@JavascriptInterface
	public void showInfoFromJs(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		mContext.finish();
	}
}
