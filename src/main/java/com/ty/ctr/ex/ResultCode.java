/*
 * Integer result codes for the payment flow, grouped into bands: 0 and 1 for purchase success or
 * pre-success, 1001 upward for purchase errors, 101 to 103 for send, init and code-listening
 * events, and 3 to 6 for unsubscribe and subscription-status results.
 */
package com.ty.ctr.ex;

/**
 * Constants only, and every value is distinct, so a code names one outcome on its own.
 */
public class ResultCode {
    public static final int pay_success = 0;	// 成功
    public static final int pay_pre_success = 1; // 下单成功,无短信流程业务，需跟进此状态处理
    public static final int pay_failed = 1001;	//失败 >= 1001
    public static final int initData_error = 1002;	//初始化失败
    public static final int server_error = 1003;	//网络异常
    public static final int http_timeout = 1004;	//请求超时

    public static final int VerifyCode_error = 1005;	//验证码验证失败
    public static final int FrequentPay_error = 1006;	//操作频繁
    public static final int getImsi_error = 1007;	//获取imsi失败
    public static final int getVerifyCode_error = 1008;	//获取验证码失败
    public static final int sendVerifyCode_error = 1009;	//发送验证码失败
    /* 天翼支付的错误码定义*/
    public static final int not_cteCard = 1010;	    //不是天翼卡,解析最大错误的情况
    public static final int userCancel = 1011;	    //用户取消
    public static final int load_so_error = 1012;	    //加载so失败
    public static final int check_so_error = 1013;	    //监测so失败
        
    
    /**
     * This band sits below pay_failed, so a range test such as code >= 1001 does not count 101 or
     * 102 as failures.
     */
    public static final int initCmPay_failed = 102;	//初始化失败
    public static final int send_pay_failed = 101;	//发送支付失败

    public static final int lisen_code_success = 103;	//监听验证码成功

    public static final int quit_pay_success = 3;	//退订成功

    public static final int quit_pay_failed = 4;	//退订失败

    public static final int already_paid = 5;	//已订购
    public static final int no_pay = 6;	//未订购
}
