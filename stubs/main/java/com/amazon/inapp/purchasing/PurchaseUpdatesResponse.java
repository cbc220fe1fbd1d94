/*
 * Stand-in for Amazon in-app purchasing v1 (a billing service, not rebuilt).
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;
    private final String userId;
    private final Set<Receipt> receipts;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, String userId, Set<Receipt> receipts) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
        this.receipts = receipts;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
