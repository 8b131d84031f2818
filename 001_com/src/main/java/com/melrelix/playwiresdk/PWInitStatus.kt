/*
 * Declares three status constants; their declaration order sets their ordinals and compareTo
 * results.
 */
package com.melrelix.playwiresdk

enum class PWInitStatus {
    NONE,
    INITIALIZING,
    INITIALIZED
}
