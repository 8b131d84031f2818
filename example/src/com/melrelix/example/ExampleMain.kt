package com.melrelix.example

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * Boots the example app under Robolectric: `<publisherId> <appId> [kind:adUnitName ...]`.
 */
object ExampleMain {
    var args: List<String> = emptyList()
        private set

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size >= 2) { "usage: <publisherId> <appId> [kind:adUnitName ...]" }
        this.args = args.toList()
        val result = JUnitCore.runClasses(ExampleRun::class.java)
        result.failures.forEach { println("example failed: ${it.message}\n${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
