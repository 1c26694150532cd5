package com.beltatia.ageassurance

class GeoLocationException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
