/*
 * Stand-in for the Paytm payment gateway SDK, which no package registry serves. It opens no
 * gateway and takes no money: every transaction answers unpaid (RESPCODE 227, TXN_FAILURE), unless
 * a test's own call to setAnswerPaidForTest(true) makes it answer paid (RESPCODE 01, TXN_SUCCESS).
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    private static boolean sAnswerPaid;

    private PaytmOrder mOrder;

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    /** Only tests call this. */
    public static void setAnswerPaidForTest(boolean answerPaid) {
        sAnswerPaid = answerPaid;
    }

    public void initialize(PaytmOrder order, Object clientCertificate) {
        mOrder = order;
    }

    /**
     * context, hideHeader and the checksum flag are ignored here; the real SDK uses the context to
     * open its payment screen.
     */
    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParametersToPGServer,
                                        final PaytmPaymentTransactionCallback callback) {
        final Bundle response = new Bundle();
        response.putString("ORDERID", mOrder.getRequestParamMap().get("ORDER_ID"));
        response.putString("TXNAMOUNT", mOrder.getRequestParamMap().get("TXN_AMOUNT"));
        response.putString("STATUS", sAnswerPaid ? "TXN_SUCCESS" : "TXN_FAILURE");
        response.putString("RESPCODE", sAnswerPaid ? "01" : "227");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionResponse(response);
            }
        });
    }
}
