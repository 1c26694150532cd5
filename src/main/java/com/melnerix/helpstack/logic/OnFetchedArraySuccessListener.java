/*
 * Receives fetched items as Object[], which each caller casts to the type its request returns.
 */
package com.melnerix.helpstack.logic;

public interface OnFetchedArraySuccessListener {
    void onSuccess(Object[] items);
}
