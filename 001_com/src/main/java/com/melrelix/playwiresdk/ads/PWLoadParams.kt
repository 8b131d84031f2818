/*
 * Builder for optional load settings: each with-call sets one internal field and returns this same
 * instance so calls chain, and unset fields stay null.
 */
package com.melrelix.playwiresdk.ads

public class PWLoadParams
{
	internal var targeting: Map<String, String?>? = null
	internal var width: Int? = null
	internal var deviceOrientation: Int? = null

	public fun withTargeting(targeting: MutableMap<String, String?>): PWLoadParams
	{
		this.targeting = targeting

		return this
	}

	public fun withWidth(width: Int): PWLoadParams
	{
		this.width = width

		return this
	}

	public fun withDeviceOrientation(orientation: Int): PWLoadParams
	{
		this.deviceOrientation = orientation

		return this
	}
}
