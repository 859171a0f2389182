/*
 * Wraps a native library loaded at class initialization, which offers static encrypt, decrypt and
 * version calls plus an instance httpPost. startHttpPost runs httpPost on a new thread. Results
 * reach postDispose from the native layer and go to the NetInterface with status 0. An exception
 * from the call goes to the NetInterface with status 1 and its message.
 */
package com.ty.ctr;

import android.text.TextUtils;
import android.util.Log;

import com.ty.net.ctr.NetInterface;

/**
 * ndk
 * 
 */
public class CtrNdk {

	// c语言模块
	static {
		System.loadLibrary("curl");
	}

	// 回调
	private NetInterface netInterface;

	// 用于识别服务端数据
	private int type;

	// 构造方法
	public CtrNdk(NetInterface netInterface) {
		this.netInterface = netInterface;
	}

	// 由c层回调，传回服务端数据
	@SuppressWarnings("unused")
	private void postDispose(String result) {
		Log.i("TAG", result);
		// Empty or null results are dropped without any callback.
		if (!TextUtils.isEmpty(result)) {
			// 回调
			netInterface.execute(type, 0, result);
		}
	}

	// 获取so库版本
	public static native String getSoVersion();

	// 加密
	public static native String encrypt(String key);

	// 解密
	public static native String decrypt(String key);

	// 上传数据
	public native String httpPost(final String netUrl, final String params, String jsonParams);

	// 开启线程
	public void startHttpPost(final int type, final String inUrl, final String inParams, final String inJsonParams) {
		// The type is kept in a field so that postDispose can tag the result it forwards.
		this.type = type;
		new Thread() {
			@Override
			public void run() {
				try {
					httpPost(inUrl, inParams, inJsonParams);
				} catch (Exception e) {
					netInterface.execute(type, 1, e.getMessage());
				}
			}
		}.start();
	}
}
