/*
 * Keeps a registry that maps names to authentication sessions, reached through one shared
 * instance. Callers register a session with set, look it up by name, and remove it when finished,
 * and each change is logged.
 */
package com.dralanix.uniwebview

import java.util.HashMap

class AuthenticationSessionManager {
    private val containers: MutableMap<String, UniWebViewAuthenticationSession> = HashMap()

    /**
     * Returns null when no session is registered under the name, for example after remove.
     */
    fun getUniWebViewAuthenticationSession(name: String): UniWebViewAuthenticationSession? = containers[name]
    fun remove(name: String) {
        Logger.getInstance().debug("Removing auth session from manager: $name")
        containers.remove(name)
    }

    fun set(session: UniWebViewAuthenticationSession, name: String) {
        Logger.getInstance().debug("Adding auth session to manager: $name")
        // Setting a name that is already taken replaces the earlier session without any warning.
        containers[name] = session
    }

    companion object {
        private val instance = AuthenticationSessionManager()

        fun getInstance(): AuthenticationSessionManager {
            return instance
        }
    }
}
