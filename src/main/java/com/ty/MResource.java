/*
 * Hands out fresh platform-generated ids for views that are created in code.
 */
package com.ty;

import android.view.View;

/**
 * 资源工具
 * 
 */
public class MResource {

	// 生成一个新的控件id（RelativeLayout 的规则靠它定位）
	public static int getId() {
		return View.generateViewId();
	}
}
