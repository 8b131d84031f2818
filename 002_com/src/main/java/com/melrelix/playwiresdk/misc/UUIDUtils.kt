package com.melrelix.playwiresdk.misc

import java.util.UUID

internal object UUIDUtils {
    /**
     * "<prefix>_<random UUID>", as 001's newUuid.
     */
    fun prefixed(prefix: String): String = prefix + "_" + UUID.randomUUID().toString()
}
