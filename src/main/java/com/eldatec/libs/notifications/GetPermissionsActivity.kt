/*
 * Shows the system permission request for the permissions passed in, then reports one overall
 * result by a broadcast limited to this app's package, so only its own receivers get it.
 */
package com.eldatec.libs.notifications

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Asks for the permissions in the "permissions" extra, then broadcasts
 * GetPermissionsActivity.permissions_granted or _denied to the app and closes.
 */
class GetPermissionsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = intent.getStringArrayExtra("permissions")
        // With no permissions to ask for, the activity closes and sends no broadcast.
        if (permissions.isNullOrEmpty()) return finish()
        requestPermissions(permissions, REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Granted only if every permission was; an empty result, as when the request is
        // interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val action = if (granted) "GetPermissionsActivity.permissions_granted" else "GetPermissionsActivity.permissions_denied"
        sendBroadcast(Intent(action).setPackage(packageName))
        finish()
    }

    companion object {
        private const val REQUEST_CODE = 1
    }
}
