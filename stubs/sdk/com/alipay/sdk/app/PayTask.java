// Stand-in for the Alipay SDK's PayTask (the real SDK and Alipay's app are not served here). No
// payment can be made, so payV2 answers "4000" (payment failed); only a test's own call to
// setResultStatus makes it answer otherwise, e.g. "9000" (paid).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "4000";

    /**
     * The activity is ignored here, unlike Alipay's PayTask, which opens its payment pages from
     * it.
     */
    public PayTask(Activity activity) {
    }

    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(resultStatus) ? "" : "no payment made");
        return result;
    }
}
