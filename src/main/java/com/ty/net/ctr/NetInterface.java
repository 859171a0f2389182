package com.ty.net.ctr;

/**
 * 网络回调
 * 
 */
public interface NetInterface {

	// type：请求类型；code：0 成功，1 异常；result：服务端数据或异常信息
	void execute(int type, int code, String result);
}
