/*
 * Models a size as either a fixed numeric value or automatic.
 */
package com.lorvemex.android.sdk

internal sealed class Dimension {
    class Fixed(val value: Double) : Dimension()
    object Auto : Dimension()
}
