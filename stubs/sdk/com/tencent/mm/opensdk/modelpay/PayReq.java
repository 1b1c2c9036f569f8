// Stand-in for the WeChat open SDK's pay request (the real SDK and WeChat are not served here):
// the order fields that PaymentUtil fills before IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
