package com.melrelix.example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Boots the example app under Robolectric: `<publisherId> <appId> [kind:adUnitName ...]`.
 */
object ExampleMain {
    /** A system property: Robolectric loads this class again in its sandbox, where a field set here is unset. */
    val args: List<String>
        get() = System.getProperty("example.args", "").split(" ").filter { it.isNotEmpty() }

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size >= 2) { "usage: <publisherId> <appId> [kind:adUnitName ...]" }
        System.setProperty("example.args", args.joinToString(" "))
        val result = JUnitCore.runClasses(ExampleRun::class.java)
        result.failures.forEach { println("example failed: ${it.message}\n${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
