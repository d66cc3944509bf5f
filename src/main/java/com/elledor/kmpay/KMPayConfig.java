/*
 * Holds the shared constants: the result broadcast action, its extra key and result values, and
 * the page addresses that WebViewActivity posts to and watches.
 */
package com.elledor.kmpay;

public class KMPayConfig {
	public static final String ACTION_PAY_RESULT = "com.kmpay518.result";
	public static final String RESULT_CODE = "isSuccess";
	public static final String RESULT_SUCCEED = "T";
	public static final String RESULT_FAILED = "F";
	public static final String RESULT_CANCELED = "CANCEL";
	public static final String RESULT_PROCESS = "PROCESS";
	public static final String ROOT_URL="https://pay-service.example/wap/mobile/";
	public static final String URL=ROOT_URL+"pay.htm";
	public static final String PAY_SUCCEED=ROOT_URL+"paySuccess.htm";
	public static final String RETURN_URL="kmpay://kmpay_sdk";
}
