/*
 * Value holder for a banner id, so equal ids give equal instances.
 */
package com.brirarix.libs.ads.core.delivery

internal data class Banner(val id: String)
