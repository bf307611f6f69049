/*
 * Reports permission results without any Activity-level handling of its own. When every requested
 * permission is already granted, it answers synchronously. Otherwise it builds the request action
 * Intent and reads the permission names and grant codes back from the returned extras.
 */
package app.activityresult

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return createIntent(input)
    }

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): Result<Map<String, Boolean>>? {
        // An empty request returns an empty map at once, so no activity is launched.
        if (input.isEmpty()) return Result(emptyMap())
        for (permission in input) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return null
            }
        }

        // Every permission passed the check here, so each one maps to true; a name given twice
        // appears once.
        return Result(input.associate { it to true })
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A non-OK code, a null Intent or either missing extra all give an empty map rather than
        // an error.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions: Array<String> = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS") ?: return emptyMap()
        val grantResults: IntArray = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS") ?: return emptyMap()
        // Names and codes pair up by index and zip stops at the shorter array. For example, names
        // [A, B] with codes [0, -1] give {A=true, B=false}, because only PERMISSION_GRANTED (0)
        // maps to true.
        return permissions.toList()
            .zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
    }

    public companion object {
        public fun createIntent(input: Array<String>): Intent {
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
        }
    }
}
