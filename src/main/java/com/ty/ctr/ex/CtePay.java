/*
 * Payment backend contract: setup from Context and PayParams, charging, unsubscribing and SDK
 * version reporting.
 */
package com.ty.ctr.ex;

import android.content.Context;

public interface CtePay {
	void cteInit(Context context, PayParams payParams);

	void cpay(String orderId, String product, int price, int count, String channel, String validateFlag);

	void quitPay(String cteCard, String imsi);

	String getSdkVer();

}
