/*
 * Stand-in for Amazon in-app purchasing v1 (a billing service, not rebuilt). It answers as an
 * unpaid store: its catalogue, its signed-in user and the SKUs that get paid are empty until a
 * test's own call sets them (addItem, setUserId, setPaid). Responses arrive later on the main
 * thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    private static final Map<String, Item> catalogue = new HashMap<String, Item>();
    private static final Set<String> paidSkus = new HashSet<String>();
    /**
     * Receipts live only in this static map and are lost when the process ends, unlike Amazon's
     * service, which keeps a user's entitlements.
     */
    private static final Map<String, Set<Receipt>> receiptsByUser = new HashMap<String, Set<Receipt>>();
    private static String userId;
    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    public static synchronized void addItem(Item item) {
        catalogue.put(item.getSku(), item);
    }

    public static synchronized void setUserId(String signedInUserId) {
        userId = signedInUserId;
    }

    public static synchronized void setPaid(String sku) {
        paidSkus.add(sku);
    }

    public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    public static synchronized String initiateGetUserIdRequest() {
        String requestId = newRequestId();
        final GetUserIdResponse response = userId == null
                ? new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.FAILED, null)
                : new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId);
        deliver(new Runnable() {
            public void run() {
                observer.onGetUserIdResponse(response);
            }
        });
        return requestId;
    }

    public static synchronized String initiateItemDataRequest(Set<String> skus) {
        Map<String, Item> items = new HashMap<String, Item>();
        Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                items.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        String requestId = newRequestId();
        final ItemDataResponse response = new ItemDataResponse(requestId, unavailable.isEmpty()
                ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
                : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, items);
        deliver(new Runnable() {
            public void run() {
                observer.onItemDataResponse(response);
            }
        });
        return requestId;
    }

    /**
     * An unknown SKU is invalid; without a user or a payment the purchase fails; an SKU the user
     * holds already is entitled; a paid SKU gives the user a receipt.
     */
    public static synchronized String initiatePurchaseRequest(String sku) {
        String requestId = newRequestId();
        PurchaseResponse.PurchaseRequestStatus status;
        Receipt receipt = null;
        if (!catalogue.containsKey(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (userId == null) {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        } else if (holds(userId, sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (!paidSkus.contains(sku)) {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        } else {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            receipt = new Receipt(sku, UUID.randomUUID().toString());
            receipts(userId).add(receipt);
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, userId, receipt);
        deliver(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /**
     * The offset is ignored, so every receipt the user holds comes back in one response, whereas
     * Amazon's service returns only the updates after the given offset.
     */
    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = newRequestId();
        final PurchaseUpdatesResponse response = userId == null
                ? new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED,
                        null, new HashSet<Receipt>())
                : new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        userId, new LinkedHashSet<Receipt>(receipts(userId)));
        deliver(new Runnable() {
            public void run() {
                observer.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    private static boolean holds(String user, String sku) {
        for (Receipt receipt : receipts(user)) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static Set<Receipt> receipts(String user) {
        if (!receiptsByUser.containsKey(user)) {
            receiptsByUser.put(user, new LinkedHashSet<Receipt>());
        }
        return receiptsByUser.get(user);
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    private static void deliver(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
