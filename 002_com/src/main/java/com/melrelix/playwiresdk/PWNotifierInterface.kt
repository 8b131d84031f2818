/*
 * Declares the single logging call that PWNotifier implements.
 */
package com.melrelix.playwiresdk

interface PWNotifierInterface {
    fun log(message: String)
}
