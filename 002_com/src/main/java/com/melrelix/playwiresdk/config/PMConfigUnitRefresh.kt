/*
 * Holds a unit's automatic and manual refresh times, their maximum counts and a frequency cap. The
 * nullable constructor replaces each missing value with the matching Refresh constant.
 */
package com.melrelix.playwiresdk.config

class PMConfigUnitRefresh (
    val autoTime:Int,
    val autoMaxCount:Int,
    val manualTime:Int,
    val manualMaxCount:Int,
    val frequencyCap:Int,
)
{
    /**
     * Example: passing autoTime as null and the other four values set gives an autoTime of 30 from
     * AutoTimeDefault.
     */
    constructor(
        autoTime:Int?,
        autoMaxCount:Int?,
        manualTime:Int?,
        manualMaxCount:Int?,
        frequencyCap:Int?,
    ):this(
        autoTime ?: Refresh.AutoTimeDefault,
        autoMaxCount ?: Refresh.AutoMaxCountDefault,
        manualTime ?: Refresh.ManualTimeDefault,
        manualMaxCount ?: Refresh.ManualMaxCountDefault,
        frequencyCap ?: Refresh.FrequencyCapDefault,
    )

    object Refresh
    {
        const val AutoTimeDefault = 30
        const val AutoMaxCountDefault = 30
        const val ManualTimeDefault = 30
        const val ManualMaxCountDefault = 30
        const val FrequencyCapDefault = 0

        // Default is built from every constant, so its frequency cap is 0.
        val Default = PMConfigUnitRefresh(
            AutoTimeDefault,
            AutoMaxCountDefault,
            ManualTimeDefault,
            ManualMaxCountDefault,
            FrequencyCapDefault,
        )
    }
}
