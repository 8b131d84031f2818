package com.melrelix.playwiresdk.config

import android.net.Uri
import java.net.URL

/**
 * Constructs a URL for retrieving remote configuration files for Playwire Ad SDK.
 * This class creates URLs that point to configuration JSON files stored in a specific
 * GitHub branch based on the publisher, application, and version identifiers.
 *
 * @property publisherId The ID of the ad publisher.
 * @property appId The application's unique identifier.
 * @property versionId The specific version identifier of the configuration.
 * @property gitBranch The branch name in the GitHub repository where the config file is located.
 * @property gitToken The authentication token for accessing private repositories on GitHub.
 */
class PWGitRequestBuilder(
    private val publisherId: String,
    private val appId: String,
    private val versionId: String,
    private val gitBranch: String,
    private val gitToken: String
) : PWHttpDataUrlRequestBuilderInterface {

    /**
     * Generates a URL pointing to the configuration file for the specified parameters.
     * The URL is constructed with the GitHub raw content domain, authenticated for accessing
     * specific configuration files according to versions and platforms.
     *
     * @return A URL object pointing to the desired configuration file.
     */
    override fun makeConfigFileURL(): URL {
        // appendEncodedPath does not percent-encode, so a "/" in the branch or an id adds path
        // segments; only the token, via appendQueryParameter, is encoded. Example: branch "main",
        // publisher "p", app "a", version "3" give
        // ".../refs/heads/main/config/p/a/android/3.json?token=...".
        val filePath = Uri.parse("https://raw.githubusercontent.com")
            .buildUpon()
            .appendEncodedPath("example-org/mobile-config-file")
            .appendEncodedPath("refs")
            .appendEncodedPath("heads")
            .appendEncodedPath(gitBranch)
            .appendEncodedPath("config")
            .appendEncodedPath(publisherId)
            .appendEncodedPath(appId)
            .appendEncodedPath("android")
            .appendEncodedPath("$versionId.json")
            .appendQueryParameter("token", gitToken)
            .build()
            .toString()

        // URL(String) throws MalformedURLException on a bad string; PWHttpDataLoader catches it as
        // a non-retryable failure.
        return URL(filePath)
    }
}
