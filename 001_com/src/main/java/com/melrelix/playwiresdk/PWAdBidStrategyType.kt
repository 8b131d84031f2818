/*
 * Lists the bid strategy types an ad unit can use; only Priority exists.
 */
package com.melrelix.playwiresdk

enum class PWAdBidStrategyType {
    Priority
}
