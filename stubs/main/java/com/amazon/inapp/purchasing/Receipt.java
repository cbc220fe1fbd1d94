/*
 * Stand-in for Amazon in-app purchasing v1 (a billing service, not rebuilt).
 */
package com.amazon.inapp.purchasing;

public final class Receipt {
    private final String sku;
    private final String purchaseToken;

    Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
