/*
 * Works out which Android special accesses an automation needs, checks whether each one is granted
 * right now, and builds the Intent for the system screen where the user can grant it. missing()
 * chains required() and granted(), so callers get only the accesses still to request. They can
 * then turn each one into a settings Intent. required() never adds EXACT_ALARMS, but granted() and
 * settingsIntent() still handle it.
 */
package com.norrafen.app.engine

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.norrafen.core.ActionType
import com.norrafen.core.Automation
import com.norrafen.core.TriggerType

object Permissions {

    /**
     * NOTIFICATIONS is true only when the runtime permission and the app-level notification switch
     * are both on.
     */
    fun granted(context: Context, access: Access): Boolean = when (access) {
        Access.NOTIFICATIONS -> {
            // Android below 13 (TIRAMISU) has no POST_NOTIFICATIONS runtime permission, so this
            // part is true there.
            val permissionOk =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            val notificationsOk = context.getSystemService(NotificationManager::class.java)
                .areNotificationsEnabled()
            permissionOk && notificationsOk
        }
        Access.SYSTEM_SETTINGS -> Settings.System.canWrite(context)
        Access.DO_NOT_DISTURB ->
            context.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted
        // Exact alarms are only gated from API 31 (S) upward; older releases always report true.
        Access.EXACT_ALARMS ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    }

    /**
     * A TIME trigger needs notifications only when it has a NOTIFY action, and every other trigger
     * type always needs them. For example, TIME with BRIGHTNESS gives {SYSTEM_SETTINGS}, while a
     * non-TIME routine with DND_ON gives {NOTIFICATIONS, DO_NOT_DISTURB}.
     */
    fun required(routine: Automation): Set<Access> {
        val out = mutableSetOf<Access>()
        if (routine.trigger.type == TriggerType.TIME) {
            if (routine.actions.any { it.type == ActionType.NOTIFY }) out += Access.NOTIFICATIONS
        } else {
            out += Access.NOTIFICATIONS
        }
        if (routine.actions.any { it.type == ActionType.BRIGHTNESS }) out += Access.SYSTEM_SETTINGS
        if (routine.actions.any { it.type == ActionType.DND_ON || it.type == ActionType.DND_OFF }) {
            out += Access.DO_NOT_DISTURB
        }
        return out
    }

    /**
     * The result keeps the insertion order of the set that required() builds.
     */
    fun missing(context: Context, routine: Automation): List<Access> =
        required(routine).filterNot { granted(context, it) }

    /**
     * Write-settings and exact-alarm screens are scoped to this app through a "package:" URI, and
     * notification settings get the package as an extra. The Do Not Disturb access screen is
     * opened without naming the app.
     */
    fun settingsIntent(context: Context, access: Access): Intent = when (access) {
        Access.NOTIFICATIONS ->
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        Access.SYSTEM_SETTINGS ->
            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
        Access.DO_NOT_DISTURB ->
            Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
        Access.EXACT_ALARMS ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${context.packageName}"))
            } else {
                // Before API 31 there is no exact-alarm request screen, so the general Settings
                // screen opens instead.
                Intent(Settings.ACTION_SETTINGS)
            }
    }
}
