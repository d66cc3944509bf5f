package com.elledor.kmpay;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

class JsInterface {
	
	private Activity mContext;
	
	public JsInterface(Activity c) {
		mContext = c;
	}
	
	@JavascriptInterface
	public void showInfoFromJs(String name) {
		Toast.makeText(mContext, name, Toast.LENGTH_SHORT).show();
		mContext.finish();
	}
}
