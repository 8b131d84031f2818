package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import java.lang.reflect.Field
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

@LorvemexAPI
class Lorvemex internal constructor(
    private val webViewClient: LorvemexNativeScanningWebViewClient,
    private val settings: Settings,
    private var config: ProtectionConfig.ConfigBundle
) {

    private val instanceLock = ReentrantLock()

    /**
     * Target of the WebView.
     */
    sealed class Target {
        object NoPlacement : Target()

        class NamedPlacement(val placementId: String) : Target()

        object AnyPlacement : Target()
    }

    /**
     * Scanning script.
     */
    private var scanningScript: ScanningScript? = null

    @LorvemexAPI
    companion object {

        private val sharedLock = ReentrantLock()

        private var shared: Lorvemex? = null

        private fun onErrorReportUploaded(report: ByteArray, uploadResult: Result<Any?, Error>) {
            // Errors thrown while logging are swallowed, so this callback never throws.
            try {
                when (uploadResult) {
                    is Result.Success -> Unit
                    is Result.Failure -> Log.e(
                        "LorvemexSDK",
                        "Error Report failed: report <" + report.toString() + ">, error <" +
                            uploadResult.error.localizedMessage + ">"
                    )
                }
            } catch (t: Throwable) {
                // Failures while logging are ignored
            }
        }

        private fun dispatchSlotMarked(
            marked: SlotMatching.Marked,
            identifier: String
        ): Pair<Result<Unit, Error>, ProtectionConfig?> {
            // The two locks are never held together. The shared instance and its config are read
            // separately, and applySlotMarked runs outside both locks. The returned config is the
            // one read before the slot was applied.
            val lorvemex = sharedLock.withLock { shared }
            if (lorvemex == null) {
                // Callers get no config when the SDK has not been initialized.
                return Pair(Result.Failure(Error.LorvemexNotInitialized), null)
            }
            val protectionConfig = lorvemex.instanceLock.withLock { lorvemex.config.protectionConfig }
            lorvemex.applySlotMarked(marked, identifier)
            return Pair(Result.Success(Unit), protectionConfig)
        }

        private fun fillScanningScript(
            script: ScanningScript,
            config: ProtectionConfig.ConfigBundle,
            session: ScanningSession
        ): Result<FilledScanningScript, Error> {
            val markers = session.markers
            val configForAllScanningScripts = config.configForAllScanningScripts
            // The si value is substituted before the marker checks, so the markers must also be
            // absent from the inserted si text.
            val source = script.template.replace("'\$lorvemex_si'", configForAllScanningScripts.si)
            val length = source.length
            val firstMarker = markers.first
            // A marker already present in the source would make it ambiguous later, so it fails
            // here with index 0 for the first marker and 1 for the second.
            if (source.contains(firstMarker)) {
                return Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC(0, firstMarker))
            }
            val secondMarker = markers.second
            if (source.contains(secondMarker)) {
                return Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC(1, secondMarker))
            }
            val inIndex = source.indexOf("'\$lorvemex_in'")
            if (inIndex == -1) {
                return Result.Failure(Error.ScanningScriptTemplateFillNoIN)
            }
            val swIndex = source.indexOf("'\$lorvemex_sw'")
            if (swIndex == -1) {
                return Result.Failure(Error.ScanningScriptTemplateFillNoSW)
            }
            // Both placeholders are 14 characters long
            val inEnd = inIndex + 14
            val swEnd = swIndex + 14
            // Only the first occurrence of each placeholder is located, and the text around both
            // is cut into three pieces. For example, with inIndex 10 and swIndex 30, the pieces
            // are [0,10), [24,30) and [44,length), and the last argument true records that the in
            // slot comes first.
            return if (inIndex < swIndex) {
                // A shared quote, as in "'$lorvemex_in'$lorvemex_sw'", puts swIndex at inIndex +
                // 13, below inEnd, so overlapping placeholders are rejected instead of being
                // sliced.
                if (inEnd <= swIndex) {
                    FilledScanningScript.create(
                        firstMarker,
                        secondMarker,
                        source.substring(0, inIndex),
                        source.substring(inEnd, swIndex),
                        source.substring(swEnd, length),
                        true
                    )
                } else {
                    Result.Failure(Error.ScanningScriptTemplateFillIndexes(inIndex, inEnd, swIndex, swEnd))
                }
            } else if (inIndex > swIndex) {
                if (swEnd <= inIndex) {
                    FilledScanningScript.create(
                        firstMarker,
                        secondMarker,
                        source.substring(0, swIndex),
                        source.substring(swEnd, inIndex),
                        source.substring(inEnd, length),
                        false
                    )
                } else {
                    Result.Failure(Error.ScanningScriptTemplateFillIndexes(inIndex, inEnd, swIndex, swEnd))
                }
            } else {
                Result.Failure(Error.ScanningScriptTemplateFillIndexes(inIndex, inEnd, swIndex, swEnd))
            }
        }

        /**
         * Returns success with null for views outside the AdMob packages. Any other result needs
         * exactly one non-empty String field value, and failures are wrapped in
         * DetectionObservingGetAdType.
         */
        private fun detectAdType(view: WebView): Result<String?, Error> {
            val observedRuntimeClass = view.javaClass
            // Anonymous and local classes have no canonical name, and "None" never matches the
            // package prefixes below.
            val observedRuntimeClassName = observedRuntimeClass.canonicalName ?: "None"
            val adClazz = Runtime.ClassRef(observedRuntimeClassName, observedRuntimeClass)
            val ad = Runtime.InstanceRef(adClazz, view)
            val name = ad.classRef.name
            val admobAdBaseResult: Result<Runtime.InstanceRef, Unit> =
                if (name.startsWith("com.google.android.gms.ads")
                    || name.startsWith("com.google.android.gms.internal.ads")
                ) {
                    Result.Success(ad)
                } else {
                    Result.Failure(Unit)
                }
            return when (admobAdBaseResult) {
                is Result.Failure -> Result.Success(null)
                is Result.Success -> {
                    val admobAdBase = admobAdBaseResult.value
                    val adType = String::class.java
                    val lockClazz = admobAdBase.classRef // type reference
                    val fieldsResult: Result<Array<Field>, Error> = try {
                        // declaredFields covers only the runtime class itself, not its
                        // superclasses.
                        Result.Success(lockClazz.platformClass.declaredFields)
                    } catch (t: Throwable) {
                        Result.Failure(
                            Error.RuntimeClassFieldsException(lockClazz.description(), t.localizedMessage ?: "None")
                        )
                    }
                    val matchingFields = mutableListOf<Runtime.FieldRef>()
                    val error: Error? = when (fieldsResult) {
                        is Result.Failure -> fieldsResult.error
                        is Result.Success -> {
                            val fields: Array<Field> = fieldsResult.value
                            var internalError: Error? = null
                            for (field in fields) {
                                val fieldClazzName = field.type.canonicalName ?: "None"
                                val fieldClazz = Runtime.ClassRef(fieldClazzName, field.type)
                                if (!field.isAccessible) {
                                    try {
                                        field.isAccessible = true
                                    } catch (t: Throwable) {
                                        // One field that cannot be made accessible aborts the
                                        // whole scan, even if earlier fields matched.
                                        internalError = Error.RuntimeClassFieldNameSetAccessibleException(
                                            lockClazz.description(), lockClazz.name, field.toString(), t.localizedMessage ?: "None")
                                        break
                                    }
                                }
                                val declaredClassField = Runtime.FieldRef(lockClazz, lockClazz.name, field, fieldClazz)
                                // Only fields whose declared type is assignable to String are
                                // kept; Object-typed fields are skipped even if they hold a
                                // String.
                                if (adType.isAssignableFrom(declaredClassField.type.platformClass)) matchingFields.add(declaredClassField)
                            }
                            internalError
                        }
                    }
                    val valuesResult: Result<Array<String>, Error> =
                        if (null != error) Result.Failure(error)
                        else {
                            // Slots stay empty for null or empty values, so the filter below
                            // ignores them.
                            val values = Array(matchingFields.size) { "" }
                            var valueError: Error? = null
                            for ((idx, matchingField) in matchingFields.withIndex()) {
                                if (!matchingField.owner.platformClass.isAssignableFrom(lockClazz.platformClass)) {
                                    valueError = Error.RuntimeFieldGetInstanceBelongsToUnexpectedClass(
                                        admobAdBase.description(), matchingField.description(), adType.toString())
                                    break
                                }
                                val value = try {
                                    matchingField.field.get(admobAdBase.platformInstance)
                                } catch (t: Throwable) {
                                    valueError = Error.RuntimeFieldGetException(
                                        admobAdBase.description(), matchingField.description(), t.localizedMessage ?: "None")
                                    break
                                }
                                // A non-String value in a String-typed field stops the scan with
                                // an error.
                                if (value != null && value !is String) {
                                    valueError = Error.RuntimeFieldGetValueHasUnexpectedType(
                                        admobAdBase.description(),
                                        matchingField.description(),
                                        value.javaClass.toString(),
                                        value.toString(),
                                        adType.toString()
                                    )
                                    break
                                }
                                if (value is String && value.isNotEmpty()) {
                                    values[idx] = value
                                }
                            }
                            if (valueError == null) Result.Success(values) else Result.Failure(valueError)
                        }
                    val adTypeResult: Result<String, Error> = when (valuesResult) {
                        is Result.Failure -> Result.Failure(valuesResult.error)
                        is Result.Success -> {
                            val values = valuesResult.value
                            val nonEmptyValues = values.filter { it.isNotEmpty() }
                            when (nonEmptyValues.size) {
                                0 -> Result.Failure(Error.DetectionObservingGetAdTypeNoNonEmptyValues)
                                1 -> Result.Success(nonEmptyValues[0])
                                else -> Result.Failure(Error.DetectionObservingGetAdTypeMultipleNonEmptyValues(values))
                            }
                        }
                    }
                    when (adTypeResult) {
                        is Result.Success -> Result.Success(adTypeResult.value)
                        is Result.Failure -> Result.Failure(Error.DetectionObservingGetAdType(adTypeResult.error))
                    }
                }
            }
        }
    }
}
