package com.melrelix.playwiresdk.ads

/** Class meant to encapsulate targeting logic to avoid accidental key mutation */
class PMTargeting {
    /**
     * Every read and write of _targeting synchronizes on this one lock.
     */
    private val targetingLock = Object()
    private val _targeting: HashMap<String, String> = hashMapOf()

    /** Returns the current list of targeting parameters */
    val targeting: Map<String, String>
        get() {
            synchronized(targetingLock) {
                // Hands out a copy, so callers can neither mutate the internal map nor see writes
                // made while they iterate.
                return HashMap(_targeting)
            }
        }

    fun clear() {
        synchronized(targetingLock) {
            _targeting.clear()
        }
    }

    fun add(targets: Map<String, String>?) {
        synchronized(targetingLock) {
            // A null map is ignored. Keys already present are overwritten by the new values.
            targets?.let { _targeting.putAll(it) }
        }
    }

    /**
     * Keys that are not present are skipped without error.
     */
    fun remove(keys: Array<String>) {
        synchronized(targetingLock) {
            keys.forEach {
                _targeting.remove(it)
            }
        }
    }

    /**
     * Sets the client tag at a given slot
     * @param tag Tag value to pass to the ad SDKs
     * @param at Slot of the client tag
     */
    fun setClientTag(tag: String, at: Int) {
        add(mapOf("${clientTagBase}$at" to tag))
    }

    /**
     * Removes the client tag at a given slot
     * @param at Slot of the client tag
     */
    fun removeClientTag(at: Int) {
        remove(arrayOf("${clientTagBase}$at"))
    }

    fun setClientTags(tags: Array<String>) {
        tags.forEachIndexed { tagIndex, tag ->
            if (tag.isEmpty()) {
                // Slots are 1-based: index 0 maps to "cust_cli_tag_1". An empty tag clears its
                // slot rather than storing an empty value. Slots beyond the array's length are
                // left as they are.
                removeClientTag(tagIndex + 1)
            } else {
                setClientTag(tag, tagIndex + 1)
            }
        }
    }

    /** Set the list of app categories */
    fun setAppCategories(categories: Array<String>?) {
        // A null array keeps any categories already set. Otherwise the list is joined with commas,
        // e.g. ["a","b"] becomes "a,b".
        if (categories != null) {
            val categoriesValue = categories.joinToString(",")
            add(mapOf(categoriesTag to categoriesValue))
        }
    }

    companion object {
        private var clientTagBase = "cust_cli_tag_"
        private var categoriesTag = "sitecont_cat"
    }
}
