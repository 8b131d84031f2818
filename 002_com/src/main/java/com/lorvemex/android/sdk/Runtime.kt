package com.lorvemex.android.sdk

import android.app.ActivityManager
import android.content.Context
import java.lang.reflect.Field

/*
 * STAND-IN NOTE: install/uninstall below are stand-ins for the native method hook on
 * WebView.loadDataWithBaseURL, which is native code that cannot be had on the JVM. They hook
 * nothing: install answers Installed and uninstall answers Uninstalled. Everything else in this
 * file (reflection helpers, memory readings) is the SDK's own logic.
 */

/**
 * Reflection helpers (classes, instances, methods and fields described for error texts), memory
 * readings for the scanning thresholds, and the WebView hook.
 */
object Runtime {

    /** A class with the name it is described by. */
    class ClassType(val name: String, val platformClass: Class<*>) {
        fun describe(): String = name
        fun description(): String = describe()

        /** The no-argument getter of that name. */
        fun property(getterName: String): Result<Property, Error> = method(getterName).map { Property(it) }

        fun method(name: String, vararg parameterTypes: Class<*>): Result<Method, Error> =
            try {
                Result.Success(Method(this, platformClass.getMethod(name, *parameterTypes)))
            } catch (t: Throwable) {
                Result.Failure(Error.RuntimeMethodNotFound(describe(), name, t.localizedMessage ?: "None"))
            }

        companion object {
            fun forName(name: String, classLoader: ClassLoader?): Result<ClassType, Error> =
                try {
                    Result.Success(ClassType(name, Class.forName(name, false, classLoader)))
                } catch (t: Throwable) {
                    Result.Failure(Error.RuntimeClassNotFound(name, t.localizedMessage ?: "None"))
                }
        }
    }

    /** An object with its class. */
    class Instance(val classType: ClassType, val value: Any) {
        val classRef get() = classType
        val platformInstance get() = value
        fun describe(): String = "${classType.describe()}@${Integer.toHexString(System.identityHashCode(value))}"
        fun description(): String = describe()
    }

    /** A declared field of owner, whose declared type is type. */
    class FieldRef(val owner: ClassType, val name: String, val field: Field, val type: ClassType) {
        fun description(): String = "${owner.describe()}.${field.name}: ${type.describe()}"
    }

    class Property(val getter: Method)

    class Method(val owner: ClassType, val method: java.lang.reflect.Method) {
        fun describe(): String = "${owner.describe()}.${method.name}"

        /**
         * Calls the method on instance; a null return is a success with null, a value that cast
         * does not accept is a failure.
         */
        fun <T> call(instance: Instance, arguments: Array<out Any?>, type: Class<T>, cast: (Any, Class<T>) -> T?): Result<T?, Error> {
            val value = try {
                method.invoke(instance.value, *arguments)
            } catch (t: Throwable) {
                return Result.Failure(Error.RuntimeMethodCallException(instance.describe(), describe(), (t.cause ?: t).toString()))
            }
            if (value == null) return Result.Success(null)
            return cast(value, type)?.let { Result.Success(it) }
                ?: Result.Failure(Error.RuntimeMethodValueHasUnexpectedType(instance.describe(), describe(), value.javaClass.toString(), type.toString()))
        }
    }

    /**
     * Used parts of memory: of the device (from ActivityManager) and of this VM's heap, each a
     * fraction in [0, 1]; null when it cannot be read.
     */
    class MemoryUsage(val deviceMemory: Double?, val virtualMemory: Double?)

    fun memoryUsage(context: Context?): MemoryUsage {
        val deviceMemory = try {
            val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            activityManager?.let {
                val info = ActivityManager.MemoryInfo()
                it.getMemoryInfo(info)
                if (info.totalMem > 0) 1.0 - info.availMem.toDouble() / info.totalMem else null
            }
        } catch (t: Throwable) {
            null
        }
        val virtualMemory = try {
            val vm = java.lang.Runtime.getRuntime()
            if (vm.maxMemory() > 0) (vm.totalMemory() - vm.freeMemory()).toDouble() / vm.maxMemory() else null
        } catch (t: Throwable) {
            null
        }
        return MemoryUsage(deviceMemory, virtualMemory)
    }

    /** The run-time checks the config asks for; none of them rules the run-time out. */
    fun validate(vararg checks: Boolean): Result<Unit, Error> = Result.Success(Unit)

    /** The parameter types of a hooked method. */
    class Signature(val parameterTypes: Array<Class<*>>)

    /** What installing the hook gave; an installed hook is what uninstall takes back (LoadDataWrapper holds it). */
    sealed class HookResult {
        class Unavailable : HookResult()
        class Incompatible : HookResult()
        class Installed(val hook: Signature, val original: Signature) : HookResult()
        class Failed(val message: String?) : HookResult()
    }

    /** In this order: uninstall's answer is read by its ordinal (1 = uninstalled). */
    enum class UninstallResult { Failed, Uninstalled, NotInstalled }

    /** Stand-in (see the note at the top): hooks nothing, answers Installed. */
    fun install(hook: Signature, original: Signature): HookResult = HookResult.Installed(hook, original)

    /** Stand-in (see the note at the top): answers Uninstalled for an installed hook. */
    fun uninstall(request: HookResult): UninstallResult =
        if (request is HookResult.Installed) UninstallResult.Uninstalled else UninstallResult.NotInstalled
}

/** The cast the reflective calls check their results with. */
internal object Casting {
    fun <T> safeCast(value: Any, type: Class<T>): T? = if (type.isInstance(value)) type.cast(value) else null
}
