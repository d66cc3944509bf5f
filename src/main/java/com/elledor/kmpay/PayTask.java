/*
 * Starts a payment from an order's fields. The fields are gathered into a key-sorted map, then
 * handed either to the installed payment app as a backtick-joined string or, when that app is
 * absent, to WebViewActivity as a URL-encoded, ampersand-joined form body. The separator also
 * decides whether values get encoded.
 */
package com.elledor.kmpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PayTask {

	private Activity mContext;
	
	public static final String WEB_SPLIT="&";//H5支付--请求参数分割符
	public static final String APP_SPLIT="`";//App支付--请求参数分割符
	
	public PayTask(Activity activity) {
		this.mContext=activity;
	}
	
	/**
	 * @param body 商品描述
	 * @param inputCharset 字符集
	 * @param notifyUrl 后台通知地址
	 * @param outTradeNo 商品订单号
	 * @param partner 合作ID
	 * @param returnUrl 返回通知地址
	 * @param sellerEmail 卖家账号
	 * @param sign 验签
	 * @param subject 商品名称
	 * @param timestamp 时间戳
	 * @param totalAmount 总价
	 * @param kmpayAccount 可选，为空时不传
	 * @param srcAccount 可选，为空时不传
	 * @param src 可选，为空时不传
	 */
	public void pay(String body,String inputCharset,String notifyUrl,
			String outTradeNo,String partner,String returnUrl,String sellerEmail,String sign,
			String subject,String timestamp,String totalAmount ,String kmpayAccount,String srcAccount,String src){
		// TreeMap orders keys alphabetically, so the joined string always lists fields in that
		// order whatever the put order, e.g. body first, totalAmount last.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("body", body);
		params.put("inputCharset", inputCharset);
		params.put("notifyUrl", notifyUrl);
		params.put("outTradeNo", outTradeNo);
		params.put("partner", partner);
		params.put("returnUrl", returnUrl);
		params.put("sellerEmail", sellerEmail);
		params.put("subject", subject);
		params.put("timestamp", timestamp);
		params.put("totalAmount", totalAmount);
		params.put("sign", sign);
		
		// Optional fields are left out entirely when null or empty rather than sent as empty
		// values.
		if(!TextUtils.isEmpty(kmpayAccount)){
			params.put("kmpayAccount", kmpayAccount);
		}
		if(!TextUtils.isEmpty(srcAccount)){
			params.put("srcAccount", srcAccount);
		}
		if(!TextUtils.isEmpty(src)){
			params.put("src", src);
		}
		
		// Uses the app hand-off when that package is installed, otherwise the in-app web page.
		if(isAppInstalled(mContext,"com.kmpay518")){
			String str = formatParam(params,APP_SPLIT);
			PackageManager packageManager = mContext.getPackageManager();
			Intent intent = packageManager.getLaunchIntentForPackage("com.kmpay518");  
			intent.putExtra("outer_params", str);  
			// Tells the receiving app which package the request came from.
			intent.putExtra("outer_pkg", mContext.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mContext.startActivity(intent);
		}else{
			String str = formatParam(params,WEB_SPLIT);
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtra("outer_params", str);
			mContext.startActivity(intent);
		}
	}

	private String formatParam(Map<String, String> params,String split){
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();  
		StringBuilder sb = new StringBuilder();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();  
			String key = entry.getKey();  
			String value = entry.getValue(); 
			// Only the web separator triggers URL encoding, since that string becomes an HTTP form
			// body; values for the app pass through raw.
			if(WEB_SPLIT.equals(split)){
				try {
					value = URLEncoder.encode(value, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
			sb.append(key).append("=").append(value).append(split);
		}  
		// Drops the trailing separator, e.g. "a=1&b=2&" becomes "a=1&b=2".
		if(sb.length() > 1){
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	
	/**
	 * Returns true only if the package manager finds the package; NameNotFoundException maps to
	 * false.
	 */
	private boolean isAppInstalled(Context context, String packagename) {  
		PackageInfo packageInfo;  
		try {  
			packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);  
		} catch (PackageManager.NameNotFoundException e) {  
			packageInfo = null;  
		}  

		if (packageInfo == null) {  
			return false;  
		} else {  
			return true;  
		}  
	} 

}
