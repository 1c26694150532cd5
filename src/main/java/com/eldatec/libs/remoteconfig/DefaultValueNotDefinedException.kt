/*
 * Declares an unchecked exception that carries only a message string.
 */
package com.eldatec.libs.remoteconfig

class DefaultValueNotDefinedException(message: String) : RuntimeException(message) {

    companion object {

        private const val serialVersionUID: Long = 1
    }
}
