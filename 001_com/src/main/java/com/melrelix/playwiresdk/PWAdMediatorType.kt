/*
 * Names the mediation networks that mediator classes can be registered against.
 */
package com.melrelix.playwiresdk

enum class PWAdMediatorType {
    AppLovin,
    Chartboost,
    Fyber,
    InMobi,
    IronSource,
    Meta,
    Pangle,
    Unity,
    Vungle,
    Moloco
}
