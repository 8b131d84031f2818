/*
 * Keeps a mutable map of targeting keys to values, and every method changes it in place and
 * returns this instance so calls chain.
 */
package com.melrelix.playwiresdk.ads

/**
 * Manager class that allows to store targeting values that can be used in ad render routine
 */
public class PWTargeting
{
	public companion object
	{
		// Shared by all instances; changing it affects only keys built afterwards, not ones
		// already stored.
		public var clientTagBase: String = "cust_cli_tag_"
	}

	internal val targeting: HashMap<String, String?> = HashMap()

	public fun clear(): PWTargeting
	{
		targeting.clear()
		return this
	}

	public fun add(targeting: PWTargeting): PWTargeting
	{
		return add(targeting.targeting)
	}

	public fun add(targets: Map<String, String?>?): PWTargeting
	{
		if (targets != null) {
			targeting.putAll(targets)
		}

		return this
	}

	public fun remove(keys: Array<String?>): PWTargeting
	{
		for (k in keys)
			targeting.remove(k)

		return this
	}

	public fun setClientTag(tag: String, at: Int): PWTargeting
	{
		targeting[clientTagBase + at] = tag

		return this
	}

	public fun removeClientTag(at: Int): PWTargeting
	{
		targeting.remove(clientTagBase + at)

		return this
	}

	public fun setClientTags(tags: Array<String?>): PWTargeting
	{
		// Tags are numbered from 1, so index 0 maps to key clientTagBase + 1, and a null entry
		// removes that key instead.
		tags.forEachIndexed { i, tag -> if (tag != null) setClientTag(tag, i + 1) else removeClientTag(i + 1) }

		return this
	}
}
