package com.brimetra.cardassessor.oauth2.internal

import android.content.Context
import android.content.Intent
import android.net.Uri

internal open class CustomTabsHelper(private val context: Context) {

    companion object {
        const val ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService"
        const val STABLE_PACKAGE = "com.android.chrome"
    }

    /**
     * Per-instance cache of the chosen package, not shared between helpers.
     */
    private var packageNameToUse: String? = null

    /**
     * Selects the package to use for Custom Tabs and caches the result.
     * 1. Query all activities that handle a VIEW intent for a web URL.
     * 2. Keep those packages that also resolve the CustomTabsService.
     * 3. If exactly one package supports Custom Tabs, use it.
     * 4. Otherwise, if Chrome is among them, use Chrome.
     * 5. Otherwise return null.
     */
    open fun getPackageNameToUse(): String? {
        // Only a non-null choice short-circuits; after a null result the package query runs again
        // on every call.
        packageNameToUse?.let { packageName ->
            return packageName
        }

        val packageManager = context.packageManager
        // Get default VIEW intent handler.
        val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        // All Browsers supporting ACTION_VIEW
        val resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0)
        // Browsers supporting Custom Tabs (also implementations of ACTION_CUSTOM_TABS_CONNECTION)
        val packagesSupportingCustomTabs = ArrayList<String>()

        resolvedActivityList.forEach { info ->
            val serviceIntent = Intent()
            serviceIntent.action = ACTION_CUSTOM_TABS_CONNECTION
            // Restricting the service intent to this package checks that the same browser exports
            // the Custom Tabs service.
            serviceIntent.setPackage(info.activityInfo.packageName)
            //check if this package also resolves the Custom Tabs service.
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName)
            }
        }

        //pick a package among those supporting Custom Tabs.
        packageNameToUse = when { //has only one package that supports CustomTabs
            // Branch order matters: a lone Custom Tabs browser wins even if it isn't Chrome; with
            // several and no Chrome, the result is null.
            packagesSupportingCustomTabs.size == 1 -> packagesSupportingCustomTabs[0]
            //has stable(Preferred) package i.e. Chrome
            packagesSupportingCustomTabs.contains(STABLE_PACKAGE) -> STABLE_PACKAGE
            //cannot find a fitting browser
            else -> null
        }

        return packageNameToUse
    }
}
