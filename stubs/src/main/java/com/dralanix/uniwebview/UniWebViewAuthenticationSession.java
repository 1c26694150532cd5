/*
 * Stand-in for the web-view plug-in's authentication session class (a third-party Unity plug-in that
 * no registry serves): AuthenticationSessionManager only stores and hands back instances of it.
 */
package com.dralanix.uniwebview;

public class UniWebViewAuthenticationSession {
}
