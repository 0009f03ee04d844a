/*
 * Immutable value holding one store item's fields as strings: the constructor fixes all eight and
 * the getters only read them.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;

/**
 * One store item as the store describes it (id, type, localised price and texts), handed to the
 * game by the sku queries.
 */
public class SkuItem implements Serializable {

    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;
    /**
     * The store's raw record text, for callers that need fields not copied out here.
     */
    private final String originalJson;
    private final String priceCurrencyCode;
    /**
     * The price in micro units, kept as a string, e.g. "1990000" means 1.99 in priceCurrencyCode.
     */
    private final String priceAmountMicros;

    public SkuItem(String sku, String type, String price, String title, String description,
                   String originalJson, String priceCurrencyCode, String priceAmountMicros) {
        // All eight parameters are Strings, so arguments passed in the wrong order compile without
        // error; the order here is the only guard.
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
        this.originalJson = originalJson;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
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

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    @Override
    public String toString() {
        // Omits description and originalJson.
        return "SkuItem{sku=" + sku + ", type=" + type + ", price=" + price + ", priceCurrencyCode="
                + priceCurrencyCode + ", priceAmountMicros=" + priceAmountMicros + ", title=" + title + "}";
    }
}
