/*
 * Order entity parsed by fastjson from an Alipay order JSON; PaymentUtil uses only orderInfo, read
 * from the key order_info.
 */
package com.torsazo.appstore.payment.order;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.android.common.json.JsonBean;

/**
 * entity for alipay.
 */
public class AlipayOrder implements JsonBean {

    public String id;

    @JSONField(name = "order_info")
    public String orderInfo;
}
