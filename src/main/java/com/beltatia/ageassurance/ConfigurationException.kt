/*
 * Wraps a message and an optional underlying cause in a plain Exception subclass.
 */
package com.beltatia.ageassurance

class ConfigurationException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
