/*
 * Order entity parsed by fastjson from a WeChat Pay order JSON; every field except id is copied
 * into a PayReq by PaymentUtil.payWithWeChat.
 */
package com.torsazo.appstore.payment.order;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

/**
 * wxpay order entity.
 */
public class WxPayOrder implements JsonBean {

    public String id;

    public String appid;

    public String partnerid;

    public String prepayid;

    /**
     * Mapped from the JSON key package, which is a Java keyword and cannot be a field name.
     */
    @JSONField(name = "package")
    public String packageValue;

    public String noncestr;

    public String timestamp;

    public String sign;
}
