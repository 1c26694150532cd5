/* Stand-in for Firebase (not served by any registry): called members only. */
package com.google.firebase

object Firebase
