/* Stand-in for the Flexion FDK's item definition (see FLX). */
package com.flexionmobile.fdk;

public final class ItemDefinition {
    private final String itemId;

    private ItemDefinition(String itemId) {
        this.itemId = itemId;
    }

    public static ItemDefinition of(ItemType type, String itemId) {
        return new ItemDefinition(itemId);
    }

    public String getItemId() {
        return itemId;
    }
}
