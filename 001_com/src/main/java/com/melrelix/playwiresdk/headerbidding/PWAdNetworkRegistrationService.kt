/*
 * Connects optional ad-network modules at runtime through reflection, with no compile-time
 * references to their classes. Each register wrapper passes a class name and a method lookup to
 * the shared register, which reports success as a Boolean. registerBidderNetwork instead gets the
 * bidder class from PlaywireSDK by server type and calls configureNetwork, and its errors reach
 * the caller.
 */
package com.melrelix.playwiresdk.headerbidding

import android.content.Context
import com.melrelix.playwiresdk.PWAdServerConfig
import com.melrelix.playwiresdk.PWConfig
import com.melrelix.playwiresdk.PlaywireSDK
import java.lang.reflect.Method

object PWAdNetworkRegistrationService {
    
    /**
     * Returns false when the named class is not on the classpath, and also on any other reflection
     * failure.
     */
    internal fun registerAmazon(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdBidder_Amazon", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerMeta(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Meta", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerVungle(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Vungle", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerMoloco(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Moloco", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerAppLovin(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_AppLovin", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerChartboost(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Chartboost", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerUnity(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Unity", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerFyber(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Fyber", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerPangle(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Pangle", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerInmobi(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_Inmobi", { getDeclaredMethod("register", Context::class.java) }, context)
    
    internal fun registerIronSource(context: Context): Boolean =
        register("com.melrelix.playwiresdk_noncoppa.PWAdMediator_IronSource", { getDeclaredMethod("register", Context::class.java) }, context)
    
    /**
     * The method lambda runs with the nested class as its receiver, so each caller chooses which
     * method to look up. parameter is passed as the only argument to invoke.
     */
    private fun register(className: String, method: Class<*>.() -> Method?, parameter: Any?): Boolean {
        return try {
            val biddingClass: Class<*> = Class.forName(className) ?: return false
            // Takes the first entry of declaredClasses as the class that declares register. If the
            // class has no nested classes, this throws NoSuchElementException, which the catch
            // turns into false.
            val companionClass: Class<*> = biddingClass.declaredClasses.first()
            val registerMethod: Method = companionClass.method() ?: return false
            // Creates a new instance through the no-argument constructor and calls register on
            // that instance.
            val companionObject: Any? = companionClass.getDeclaredConstructor().newInstance()
            if (companionObject == null) return false
            registerMethod.invoke(companionObject, parameter)
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Returns silently when PlaywireSDK has no bidder class for the server type. There is no try
     * block here, so lookup or invocation errors propagate to the caller.
     */
    internal fun registerBidderNetwork(context: Context, config: PWConfig, serverConfig: PWAdServerConfig) {
        // get bidder network class
        val biddingClass = PlaywireSDK.getBidderClassForServerType(serverConfig.serverType) ?: return
        // get bidder network configuration method from the companion class via reflection
        val companionClass: Class<*> = biddingClass.java.declaredClasses.first()
        // The parameter types must match exactly: Context, PWConfig, PWAdServerConfig.
        val configureMethod: Method = companionClass.getDeclaredMethod("configureNetwork", Context::class.java, PWConfig::class.java, PWAdServerConfig::class.java)
        // configure bidder network
        val companionObject: Any? = companionClass.getDeclaredConstructor().newInstance()
        if (companionObject == null) return
        configureMethod.invoke(companionObject, context, config, serverConfig)
    }
}
