// Stand-in for the WeChat open SDK (login side; the pay side adds PayReq): called members only.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
