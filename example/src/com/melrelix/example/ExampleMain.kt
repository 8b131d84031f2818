package com.melrelix.example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Boots the example app under Robolectric: `<publisherId> <appId> [kind:adUnitName ...]`.
 */
object ExampleMain {
    /** Robolectric loads the run's classes anew in its sandbox, so the arguments go by system property. */
    val args: List<String> get() = System.getProperty("example.args").orEmpty().split(' ').filter { it.isNotEmpty() }

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size >= 2) { "usage: <publisherId> <appId> [kind:adUnitName ...]" }
        System.setProperty("example.args", args.joinToString(" "))
        val result = JUnitCore.runClasses(ExampleRun::class.java)
        result.failures.forEach { println("example failed: ${it.message}\n${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
