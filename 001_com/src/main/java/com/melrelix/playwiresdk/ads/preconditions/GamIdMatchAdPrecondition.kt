package com.melrelix.playwiresdk.ads.preconditions

import android.content.Context
import android.content.pm.PackageManager
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.PlaywireSDK
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Failure
import com.melrelix.playwiresdk.ads.preconditions.AdPreconditionResult.Satisfied

/**
 * Precondition that validates the GAM `APPLICATION_ID` declared in the host app's
 * `AndroidManifest.xml` matches the `gam_app_id` provided by RAMP in the remote config.
 *
 * @param context application context used to read PackageManager metadata.
 * @param config Playwire config used to source the remote app id.
 */
class GamIdMatchAdPrecondition(
    private val context: Context? = PlaywireSDK.app,
    private val config: PWConfig? = PlaywireSDK.config
) : AdPrecondition<Unit> {

    /**
     * @return [AdPreconditionResult.Satisfied] when the APK manifest ID matches the remote ID;
     *   [AdPreconditionResult.Failure] with a descriptive reason otherwise.
     */
    override fun check(params: Unit): AdPreconditionResult {
        // A missing context or metadata falls back to an empty manifest id.
        val appInfo = context?.packageManager?.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        // A missing key or absent metadata bundle yields an empty string, so the comparison below
        // never sees null.
        val manifestId = appInfo?.metaData?.getString(
            "com.google.android.gms.ads.APPLICATION_ID"
        ) ?: ""

        // Empty when the config, its app section or gamAppId is null.
        val remoteId = config?.app?.gamAppId ?: ""

        // The isNotEmpty guard stops two empty ids, such as no manifest entry and no remote value,
        // from counting as a match.
        return if (remoteId.isNotEmpty() && manifestId == remoteId) {
            Satisfied
        } else {
            // Both ids go into the message, so an absent one shows as empty parentheses.
            Failure(mapOf(
                "error" to "GAD APPLICATION_ID in AndroidManifest ($manifestId) " +
                     "does not match RAMP ($remoteId)"
            ))
        }
    }
}
