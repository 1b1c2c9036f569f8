// Stand-in for the WeChat open SDK (login side; the pay side adds PayReq): called members only.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}
