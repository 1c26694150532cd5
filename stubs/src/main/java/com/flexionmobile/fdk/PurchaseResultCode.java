/* Stand-in for the Flexion FDK's purchase result codes (see FLX). */
package com.flexionmobile.fdk;

public enum PurchaseResultCode {
    SUCCESS, INCOMPLETE, USER_CANCELLED, PENDING, FAILED
}
