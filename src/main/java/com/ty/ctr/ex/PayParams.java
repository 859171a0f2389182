package com.ty.ctr.ex;

/**
 * 支付参数（CtePay.cteInit 的参数类型）
 * 
 */
public class PayParams {
}
