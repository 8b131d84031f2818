/*
 * Lists the kinds of ad server a PWAdServerConfig names; only Amazon exists.
 */
package com.melrelix.playwiresdk

enum class PWAdServerType {
    Amazon
}
