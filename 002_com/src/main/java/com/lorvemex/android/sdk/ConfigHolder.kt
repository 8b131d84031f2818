/*
 * Builds a randomized JavaScript script template for one process, plus a process-wide random seed
 * from which message, report and prefix keys are hashed. ConfigFactory.create calls
 * VariableSpec.create twice, treating the first result as the variable marker and the second as
 * the page marker. It then spreads their slices, names and indices across the three rule groups of
 * ProcessingRules, and keeps both marker declarations as the template's prefix and postfix. Any
 * rot13 failure in either spec becomes an Error.MarkersCreation and no holder is built.
 */
package com.lorvemex.android.sdk

/**
 * Holds the generated JS script template.
 */
internal class ConfigHolder(
    val config: ScriptTemplate
) {

    internal object ConfigFactory {
        /**
         * Indices 0..6 on both slice arrays are safe because VariableSpec.create always fills all
         * 7 entries, including those past the emitted slices.
         */
        fun create(): Result<ConfigHolder, Error.MarkersCreation> {
            // The nested when stops at the first failing spec, so the second spec is not built
            // when the first fails.
            val scriptTemplate: Result<ScriptTemplate, Error.MarkersCreation> =
                when (val variableSpecResult = ScriptTemplate.VariableSpec.create()) {
                    is Result.Failure -> Result.Failure(error = Error.MarkersCreation.from(variableSpecResult.error))
                    is Result.Success -> when (val pageSpecResult = ScriptTemplate.VariableSpec.create()) {
                        is Result.Failure -> Result.Failure(error = Error.MarkersCreation.from(pageSpecResult.error))
                        is Result.Success -> {
                            val variableMarkerSpec = variableSpecResult.value
                            val pageMarkerSpec = pageSpecResult.value

                            val variableMarkerSlices = variableMarkerSpec.data
                            val pageMarkerSlices = pageMarkerSpec.data

                            // Offsets hold the separator index (0..2) for slices written into the
                            // marker, -1 for the first unused slice, and -3..-5 for the remaining
                            // unused ones.
                            val variableMarkerSliceOffsets = variableMarkerSlices.map { it.offset }.toTypedArray()
                            val pageMarkerSliceOffsets = pageMarkerSlices.map { it.offset }.toTypedArray()
                            // CrmRules.endIndex takes Seed.seed, so the template is tied to the
                            // same seed that the message and report keys are hashed with.
                            Result.Success(
                                ScriptTemplate(
                                    ScriptTemplate.ProcessingRules(
                                        ScriptTemplate.ProcessingRules.CrmRules(
                                            use = pageMarkerSlices[0].slice,
                                            _in = variableMarkerSlices[3].slice,
                                            out = variableMarkerSlices[4].slice,
                                            leave = pageMarkerSlices[1].slice,
                                            place = pageMarkerSpec.variableName,
                                            startIndex = pageMarkerSpec.middleIndex,
                                            endIndex = Seed.seed
                                        ),
                                        ScriptTemplate.ProcessingRules.PrcRules(
                                            con = variableMarkerSlices[0].slice,
                                            left = variableMarkerSlices[5].slice,
                                            right = variableMarkerSlices[6].slice,
                                            nl = variableMarkerSlices[2].slice,
                                            cr = variableMarkerSpec.variableName,
                                            space = pageMarkerSlices[2].slice,
                                            tab = variableMarkerSlices[1].slice,
                                            word = pageMarkerSlices[3].slice
                                        ),
                                        ScriptTemplate.ProcessingRules.SrcRules(
                                            _0 = pageMarkerSlices[4].slice,
                                            _1 = pageMarkerSlices[5].slice,
                                            _2 = variableMarkerSliceOffsets,
                                            _3 = pageMarkerSliceOffsets,
                                            start1 = variableMarkerSpec.startIndex,
                                            start2 = pageMarkerSpec.startIndex,
                                            end1 = variableMarkerSpec.endIndex,
                                            end2 = pageMarkerSpec.endIndex,
                                            lineBreaks = variableMarkerSpec.middleIndex,
                                            alt = pageMarkerSlices[6].slice
                                        )
                                    ),
                                    variableMarkerSpec.marker,
                                    pageMarkerSpec.marker
                                )
                            )
                        }
                    }
                }
            // Only the success value is rewrapped into a ConfigHolder; the error type is already
            // MarkersCreation, so it passes through unchanged.
            return when (scriptTemplate) {
                is Result.Failure -> Result.Failure(error = scriptTemplate.error)
                is Result.Success -> Result.Success(ConfigHolder(scriptTemplate.value))
            }
        }
    }

    /**
     * The seed is drawn once, when Seed is first accessed, and stays fixed for the process, so
     * every key hashed from it below and in DebugKeys matches across callers.
     */
    object Seed {
        /**
         * The value comes from the full UInt range and is reinterpreted as Int, so it may be
         * negative; for example, 4294967295u becomes -1.
         */
        val seed = (0u..UInt.MAX_VALUE).random().toInt()

        // Message keys and prefixes derived from the shared seed
        object MessageKeys {
            val interfaceToNativeKey = SdkUtils.hashToId("interface_toNative", Seed.seed)
            val postMessageKey = SdkUtils.hashToId("postMessage", Seed.seed)

            // Unlike the other keys this one is not derived from the seed; it is 4 to 9 random
            // letters.
            val randomKey = SdkUtils.randomLetters((4u until 10u).random().toInt())

            // Each prefix ends with ':' and its length is cached next to it, which lets callers
            // strip the prefix from a message without recomputing it.
            val werrorPrefix = "${SdkUtils.hashToId("werror", Seed.seed)}:"
            val werrorPrefixLength = werrorPrefix.length
            val detectionPrefix = "${SdkUtils.hashToId("detection", Seed.seed)}:"
            val detectionPrefixLength = detectionPrefix.length
            val oneOffPrefix = "${SdkUtils.hashToId("oneOff", Seed.seed)}:"
            val oneOffPrefixLength = oneOffPrefix.length
        }

        // Report keys derived from the shared seed
        object ReportKeys {
            val postReportKey = SdkUtils.hashToId("postReport", Seed.seed)
            val interfaceVarPostReportKey = SdkUtils.hashToId("interfaceVarPostReport", Seed.seed)
        }
    }

    /**
     * prefix and postfix are the two full marker declarations, the variable spec's first and the
     * page spec's second.
     */
    internal class ScriptTemplate(
        val crmPrcSrc: ProcessingRules,
        val prefix: String,
        val postfix: String
    ) {

        class ProcessingRules(
            val crm: CrmRules,
            val prc: PrcRules,
            val src: SrcRules
        ) {
            companion object

            class CrmRules(
                val use: String,
                val _in: String,
                val out: String,
                val leave: String,
                val place: String,
                val startIndex: Int,
                val endIndex: Int
            ) {
                /**
                 * These read-only aliases return the underscore-named constructor values
                 * unchanged.
                 */
                val inPart get() = _in

                companion object
            }

            class PrcRules(
                val con: String,
                val left: String,
                val right: String,
                val nl: String,
                val cr: String,
                val space: String,
                val tab: String,
                val word: String
            ) {
                companion object
            }

            class SrcRules(
                val _0: String,
                val _1: String,
                val _2: Array<Int>,
                val _3: Array<Int>,
                val start1: Int,
                val start2: Int,
                val end1: Int,
                val end2: Int,
                val lineBreaks: Int,
                val alt: String
            ) {
                val first get() = _0
                val second get() = _1
                val firstIndices get() = _2
                val secondIndices get() = _3

                companion object
            }
        }

        /**
         * slice is the random text before any reversal or rot13, and offset is either a separator
         * index or a negative tag for unused entries.
         */
        class Slice(
            val slice: String,
            val offset: Int
        )

        /**
         * Builds a randomized JS variable declaration (the marker) whose string value
         * is made of random slices, each reversed and/or encoded, joined by separators.
         */
        class VariableSpec(
            val variableName: String,
            val startIndex: Int,
            val endIndex: Int,
            val middleIndex: Int,
            val data: Array<Slice>, // 7
            val marker: String
        ) {
            companion object {
                /**
                 * Every separator is one character, which the marker builder relies on when it
                 * drops the trailing separator.
                 */
                val separators = arrayOf("-", "_", ":")
                private val separatorsCount = separators.size.toUInt()
                val spaces = arrayOf(" ", "\t", " ")
                private val spacesCount = spaces.size.toUInt()
                val quotes = arrayOf("\"", "\"", "\'")
                private val quotesCount = quotes.size.toUInt()
                /**
                 * There are 8 terminators, so terminatorIndex is taken modulo 8.
                 */
                private val terminators = arrayOf(";\n", ";\n\n", ";", "\n;\t ", ";", ";  \n", "\n;", ";")
                private val terminatorsCount = terminators.size.toUInt()
                /**
                 * Upper bound, exclusive, for the random value returned as middleIndex, which
                 * ranges over 0..17.
                 */
                private const val MAX_LENGTH = 18u

                /**
                 * Each mask has 7 entries to match the % 7 indices computed per slice.
                 */
                private val evenMask = arrayOf(false, false, true, false, true, true, false)
                private val oddMask = arrayOf(false, true, true, false, false, true, true)

                /**
                 * Returns Failure only if rot13 fails; otherwise it yields a marker string and a
                 * full 7-slice array.
                 */
                fun create(): Result<VariableSpec, Error> {
                    val slices = Array(7) { Slice("", 0) }
                    var url = ""

                    // Between 2 and 6 slices are written into the marker string; the rest of the 7
                    // entries are filler.
                    val endSliceCount = (2u until 7u).random()

                    var innerError: Error? = null

                    for (index in 0u until endSliceCount) {
                        val sliceLength = (4u until 23u).random()
                        var slice = SdkUtils.randomAlphanumeric(sliceLength.toInt())
                        val separatorIndex = (0u until separatorsCount).random()
                        // The stored Slice keeps the original text and is recorded before the
                        // reverse and rot13 steps change the local slice.
                        slices[index.toInt()] = Slice(slice, separatorIndex.toInt())
                        val separator = separators[separatorIndex.toInt()]

                        // Example: index 0, endSliceCount 3, length 5 gives maskIndex1 = 8 % 7 =
                        // 1; with separatorIndex 2, maskIndex2 = 10 % 7 = 3.
                        val maskIndex1 = ((index + endSliceCount + sliceLength) % 7u).toInt()
                        val maskIndex2 = ((index + endSliceCount + sliceLength + separatorIndex) % 7u).toInt()

                        var shouldReverse = evenMask[maskIndex1]
                        val shouldRot13 = oddMask[maskIndex2]

                        // In that example both evenMask[1] and oddMask[3] are false, so reversal
                        // is forced; every emitted slice is transformed at least once.
                        if (!shouldReverse && !shouldRot13) {
                            shouldReverse = true
                        }
                        if (shouldReverse) {
                            slice = slice.reversed()
                        }
                        if (shouldRot13) {
                            slice = when (val result = TextCodec.rot13(slice)) {
                                is Result.Success -> result.value
                                is Result.Failure -> {
                                    // break leaves the loop with the error recorded, and the
                                    // partly built url and slices are discarded by the return
                                    // below.
                                    innerError = result.error
                                    break
                                }
                            }
                        }

                        // The url gets one separator after every slice, including the last one.
                        url += slice + separator
                    }

                    if (innerError != null) {
                        return Result.Failure(innerError)
                    }

                    // Filler slices use fresh random text with a negative offset, so they can be
                    // told apart from emitted ones.
                    for (index in endSliceCount until 7u) {
                        val sliceLength = (4u until 23u).random()
                        val slice = SdkUtils.randomAlphanumeric(sliceLength.toInt())
                        slices[index.toInt()] = Slice(slice, -((3 until 6).random()))
                    }

                    // This retags the first filler entry with offset -1, marking where the emitted
                    // slices end.
                    if (endSliceCount < 7u) {
                        slices[endSliceCount.toInt()] = slices[endSliceCount.toInt()].run { Slice(slice, -1) }
                    }

                    val variableNameLength = (4u until 16u).random()
                    val variableName = SdkUtils.randomLetters(variableNameLength.toInt())

                    val spaceIndex = (0u until spacesCount).random()
                    val quoteIndex = (0u until quotesCount).random()
                    val maxIndex = (0u until MAX_LENGTH).random()

                    // No UInt underflow occurs because endSliceCount is at least 2; for example,
                    // 3, spaceIndex 1 and maxIndex 10 give 19 % 8 = 3, which selects "\n;\t ".
                    val terminatorIndex = ((endSliceCount - 2u + 7u + spaceIndex + maxIndex) % terminatorsCount).toInt()

                    val space = spaces[spaceIndex.toInt()]
                    val quote = quotes[quoteIndex.toInt()]
                    val terminator = terminators[terminatorIndex]

                    // dropLast(1) removes the final one-character separator, so with "dcba-" and
                    // "zyxw_" the string value becomes "dcba-zyxw".
                    val marker = "var" + space + variableName + space + "=" + space + quote +
                        url.dropLast(1) +
                        quote + terminator

                    // The returned startIndex, endIndex and middleIndex are the chosen space,
                    // quote and random-length indices, in that order.
                    return Result.Success(
                        VariableSpec(
                            variableName = variableName,
                            startIndex = spaceIndex.toInt(),
                            endIndex = quoteIndex.toInt(),
                            middleIndex = maxIndex.toInt(),
                            data = slices,
                            marker = marker
                        )
                    )
                }
            }
        }
    }
}
