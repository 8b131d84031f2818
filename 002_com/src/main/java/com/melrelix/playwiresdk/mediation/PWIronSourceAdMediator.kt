/*
 * IronSource adapter whose register gives PlaywireSDK a factory; every hook keeps the base no-op
 * behaviour.
 */
package com.melrelix.playwiresdk.mediation

import com.melrelix.playwiresdk.PlaywireSDK

class PWIronSourceAdMediator : PWAdMediator() {
    companion object {
        fun register() {
            PlaywireSDK.setMediatorClassForMediatorType { PWIronSourceAdMediator() }
        }
    }
}
