/*
 * Builds a JSON inventory of the bound account's data directories, tagged with a distinct source
 * account. The same checks on the active account and on running collection run before and after
 * the scan, so a result is returned only if neither changed mid-scan. It appends account ids, two
 * fixed false flags, a timestamp and the version code.
 */
package com.alvabex

import android.content.Context
import com.alvabex.collectioncontrol.AccountStorage
import org.json.JSONObject
import java.io.File

object AccountRecoveryInventory {
    fun inspect(
        context: Context,
        expectedAccount: String,
        sourceAccount: String
    ): JSONObject {
        // Ids must be 1 to 19 digits with no leading zero: "42" passes, while "042" and "0" fail.
        // The source id must also differ from the expected one.
        require(Regex("[1-9][0-9]{0,18}").matches(expectedAccount))
        require(Regex("[1-9][0-9]{0,18}").matches(sourceAccount) && sourceAccount != expectedAccount)
        val boundContext = AccountStorage.bind(context)
        check(AccountStorage.owner(boundContext).id == expectedAccount) { "unexpected_active_account" }
        check(!VoicePipeSttService.isRunning() && !VoiceNightBatch.isRunning()) { "collection_or_night_running" }
        val roots = mapOf(
            "no_backup" to boundContext.noBackupFilesDir,
            "files" to boundContext.filesDir,
            "cache" to boundContext.cacheDir,
            "app_flutter" to File(boundContext.applicationInfo.dataDir, "app_flutter"),
            "shared_prefs" to File(boundContext.applicationInfo.dataDir, "shared_prefs")
        ).toMutableMap()
        boundContext.getExternalFilesDir(null)?.let { roots["external_files"] = it }
        val inventory = RecoveryFileInventory.scan(roots, setOf("shared_prefs"))
        check(AccountStorage.isCurrent(boundContext)) { "account_changed_during_scan" }
        check(!VoicePipeSttService.isRunning() && !VoiceNightBatch.isRunning()) { "collection_started_during_scan" }
        return inventory
            .put("activeAccount", expectedAccount)
            .put("sourceAccount", sourceAccount)
            .put("originalFilesWritten", false)
            .put("audioOrReferenceExported", false)
            .put("checkedAtMs", System.currentTimeMillis())
            .put("versionCode", context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode)
    }
}
