package com.melrelix.playwiresdk.misc

import com.melrelix.playwiresdk.config.PMTaskScheduler

/**
 * The one-shot task scheduler of the config package, under the name the loaders use.
 */
internal typealias TaskScheduler = PMTaskScheduler
