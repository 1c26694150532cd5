package com.beltatia.platform.services.purchases

interface CustomPlayerIdProvider {
    fun onCustomPlayerIdRequested(): String?
}
