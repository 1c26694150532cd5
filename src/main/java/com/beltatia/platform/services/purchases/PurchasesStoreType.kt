/*
 * Decides which branch PurchasesManagerFactory.createStoreManager takes.
 */
package com.beltatia.platform.services.purchases

enum class PurchasesStoreType { GOOGLE, FLEXION }
