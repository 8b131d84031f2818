/*
 * Ad state is either the one shared Idle instance or Loaded with a report.
 */
package com.lorvemex.android.sdk

internal sealed class AdState {
    class Idle private constructor() : AdState() {
        companion object {
            val instance = Idle() // Singleton
        }
    }

    class Loaded(val adReport: Ads.IssueReport) : AdState()
}
