/*
 * Keeps one lazily created shared instance over a private SharedPreferences file and stores or
 * reads a single phone-number string. Only the Context from the first getInstance call opens the
 * file.
 */
package com.ty;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置
 * 
 */
public class TyPreferences {
	private static final String PHONE_NUMBER = "phoneNumber";

	// 单例模式
	private static TyPreferences instance;

	// 配置文件
	private SharedPreferences preferences;

	// 私有构造方法
	private TyPreferences(Context context) {
		// 打开配置文件
		preferences = context.getSharedPreferences("com_ty_info", Context.MODE_PRIVATE);
	}

	// 获取实例
	public static TyPreferences getInstance(Context context) {
		if (instance == null) {
			synchronized (TyPreferences.class) {
				if (instance == null) {
					instance = new TyPreferences(context);
				}
			}
		}
		return instance;
	}

	// 保存手机号
	public void setPhoneNumber(String phoneNumber) {
		preferences.edit().putString(PHONE_NUMBER, phoneNumber).apply();
	}

	// 获取手机号
	public String getPhoneNumber() {
		// Returns an empty string when no number has been saved.
		return preferences.getString(PHONE_NUMBER, "");
	}
}
