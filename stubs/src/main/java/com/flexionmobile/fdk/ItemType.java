/* Stand-in for the Flexion FDK's item type (see FLX). */
package com.flexionmobile.fdk;

public enum ItemType {
    IN_APP
}
