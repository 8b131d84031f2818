package com.melrelix.playwiresdk

/**
 * Configuration for integration ad mediator network
 * @property type - type of ad mediator network
 */
data class PWAdMediatorConfig(
    val type: PWAdMediatorType
)
