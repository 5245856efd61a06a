/*
 * Hosts the Compose UI and links it to the system permission flow. A Compose-observed revision
 * counter is bumped whenever access may have changed, both when the notification prompt returns
 * and on every resume, so the UI re-reads permission state. onCreate calls
 * AutomationEngine.channels before setting content, and onResume also calls
 * AutomationEngine.reconcile. requestAccess chooses between the runtime prompt and a settings
 * screen.
 */
package com.norrafen.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.norrafen.app.engine.Access
import com.norrafen.app.engine.AutomationEngine
import com.norrafen.app.engine.Permissions
import com.norrafen.app.ui.NorrafenApp

class MainActivity : ComponentActivity() {
    /**
     * Passed to NorrafenApp as a recomposition key: only changes in its value matter, not the
     * number itself.
     */
    private var permissionRevision by mutableIntStateOf(0)

    /**
     * Registered as a field initializer so it exists before the activity starts; the callback
     * ignores the grant result and only bumps the revision.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permissionRevision++ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        AutomationEngine.channels(this)
        setContent {
            NorrafenApp(
                revision = permissionRevision,
                onRequestAccess = ::requestAccess,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Access may have changed while the app was in the background.
        permissionRevision++
        AutomationEngine.reconcile(this)
    }

    private fun requestAccess(access: Access) {
        // Show the system prompt on the first request or when a rationale is
        // due; otherwise open the matching settings screen.
        val preferences = getSharedPreferences("permission_requests", Context.MODE_PRIVATE)
        // This flag exists only for the notification permission.
        val askedBefore = preferences.getBoolean("notifications", false)
        // Prompt only for notifications on Android 13 or later while ungranted, and only if never
        // asked or a rationale is due; after a second denial the rationale is usually false, so
        // the user is sent to settings instead.
        val shouldPrompt = access == Access.NOTIFICATIONS &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !Permissions.granted(this, access) &&
            (!askedBefore ||
                shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS,
                ))
        if (shouldPrompt) {
            // Recorded before launching, so later requests without a rationale fall through to
            // settings.
            preferences.edit().putBoolean("notifications", true).apply()
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        // If the specific settings intent cannot be started, for example because no activity
        // handles it, the general settings screen opens instead.
        runCatching {
            startActivity(Permissions.settingsIntent(this, access))
        }.onFailure {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
