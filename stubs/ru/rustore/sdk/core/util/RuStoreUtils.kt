package ru.rustore.sdk.core.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Stand-in for the store utilities (not served here): the store counts as installed when its
 * package is, and each open call starts an activity intent for the store.
 */
object RuStoreUtils {
    const val STORE_PACKAGE = "ru.vk.store"

    fun isRuStoreInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(STORE_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun openRuStore(context: Context) = open(context, "main")

    fun openRuStoreAuthorization(context: Context) = open(context, "auth")

    fun openRuStoreDownloadInstruction(context: Context) = open(context, "download-instruction")

    private fun open(context: Context, screen: String) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("rustore://$screen")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
