/*
 * Stand-in for the Paytm payment gateway SDK, which no package registry serves. It holds only what
 * the app calls; see PaytmPGService.
 */
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {

    private final Map<String, String> mParams;

    public PaytmOrder(Map<String, String> params) {
        mParams = new HashMap<String, String>(params);
    }

    public Map<String, String> getRequestParamMap() {
        return mParams;
    }
}
