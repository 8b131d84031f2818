package com.melrelix.playwiresdk.ads

import java.util.HashMap

/// PWTargeting is a helper class for managing a [String: String] targeting dictionary.
class PWTargeting {
    // Allows to redefine client tag base name.
    companion object {
        /**
         * Shared by all instances; changing it only affects later calls, so tags set under the old
         * base are not found by removeClientTag.
         */
        var clientTagBase = "cust_cli_tag_"
    }
    internal val targeting = HashMap<String, String> ()

    // Clears all elements of the targeting dictionary.
    fun clear(): PWTargeting {
        targeting.clear()
        return this
    }

    // Adds key/value pairs from addition dictionary to the targeting.
    fun add(addition: PWTargeting?): PWTargeting {
        return add(addition?.targeting)
    }

    // Adds key/value pairs from addition dictionary to the targeting.
    fun add(addition: Map<String, String>?): PWTargeting {
        // Existing keys are overwritten; null adds nothing.
        addition?.also { targeting.putAll(it) }
        return this
    }

    // Removes some keys from targeting dictionary.
    fun remove(keys: Array<out String>): PWTargeting {
        keys.forEach { targeting.remove(it) }
        return this
    }

    // Sets client tag value for tag id provided.
    fun setClientTag(tag: String, at: Int): PWTargeting {
        // With the default base, a tag at 3 is stored under "cust_cli_tag_3".
        targeting[clientTagBase + at] = tag
        return this
    }

    // Removes client tag value for tag id provided.
    fun removeClientTag(at: Int): PWTargeting {
        targeting.remove(clientTagBase + at)
        return this
    }

    // Sets client tag values at consequent ids for provided array.
    // Removes the tags whose array entry is null.
    fun setClientTags(tags: Array<String?>): PWTargeting {
        // Ids are one-based: tags[0] goes to id 1. Ids past the array length are left unchanged.
        tags.forEachIndexed { index, value ->
            value?.also { setClientTag(it, index + 1) } ?: removeClientTag(index + 1)
        }
        return this
    }
}
