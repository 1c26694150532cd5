/*
 * Declares two network matching modes, EXACT and SUBSTRING, as a plain enum.
 */
package adsmanager.core.configuration

enum class NetworkMatchMode { EXACT, SUBSTRING }
