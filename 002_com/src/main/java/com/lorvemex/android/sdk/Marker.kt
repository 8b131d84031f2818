/*
 * Provides one shared Marker instance; the private constructor blocks making others.
 */
package com.lorvemex.android.sdk

class Marker private constructor () {
    companion object {
        val instance = Marker()
    }
}
