/*
 * Stand-in for Amazon in-app purchasing v1 (a billing service, not rebuilt).
 */
package com.amazon.inapp.purchasing;

public final class Item {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public Item(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
