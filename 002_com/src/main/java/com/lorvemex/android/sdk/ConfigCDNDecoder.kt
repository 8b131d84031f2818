/*
 * Decodes a parsed JSON object into a ConfigResolver made of a required common configuration,
 * optional weighted distribution groups and an optional map of keyed additional configurations.
 * The invoke method walks the tree field by field and hands nested settings and selections to
 * ConfigMapper. It raises Error.ParserDecoding with the current backtrace as soon as a required
 * field is missing or a value has the wrong JSON type. The backtrace is mutable state shared
 * across the whole walk, so each pop must follow its matching lookup in the same order for error
 * locations to stay correct.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.ConfigResolver.CdnEntry
import com.lorvemex.android.sdk.ConfigResolver.Filters
import com.lorvemex.android.sdk.ConfigResolver.Selection
import com.lorvemex.android.sdk.ConfigResolver.WeightedCandidate

/**
 * Implementing Function2 lets callers apply an instance directly, as decoder(json, backtrace).
 */
internal class ConfigCDNDecoder(
    private val receiver: ConfigResolver.Companion
) : Function2<JsonObject, Backtrace, ConfigResolver> {
    // Every field lookup pushes its name onto the backtrace; it is popped again once that field is handled.
    override fun invoke(from: JsonObject, backtrace: Backtrace): ConfigResolver {
        // The "common" field is required, and a null result from the lookup becomes a
        // field-missing error reported against the whole input object.
        val commonField = FieldDecoder.decodeField("common", Settings::class.java, backtrace.entries, from.map, "common") ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        // Any value that is not an object, such as a string or an array, is rejected with an error
        // naming the expected and the actual JSON types.
        val commonRecord = commonField as? JsonObject ?: throw Error.ParserDecoding.create(commonField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), commonField::class.java))
        val common = ConfigMapper.decodeConfig(commonRecord, backtrace)
        // Pops "common" so that the next lookup is reported at the top level rather than inside
        // it.
        backtrace.entries.removeLastOrNull()
        // An optional list of groups, where each group is itself a JSON array of candidate
        // objects, so the result is a list of lists. For example,
        // [[{"weight":1},{"name":"a","weight":3}]] gives one group of two candidates, and the
        // first has a null name and a null filter.
        val additionalConfigsDistributions = if (FieldPresence.hasField("additionalConfigsDistributions", List::class.java, backtrace.entries, from.map, "additionalConfigsDistributions")) {
            val distributionsField = from.map["additionalConfigsDistributions"] ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            val distributionsArray = distributionsField as? JsonArray ?: throw Error.ParserDecoding.create(distributionsField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonArray::class.java), distributionsField::class.java))
            // Group order and candidate order are kept as they appear in the JSON, and an empty
            // group yields an empty inner list.
            distributionsArray.elements.map { group ->
                when (group) {
                    is JsonArray -> {
                        group.elements.map { candidate ->
                            when (candidate) {
                                is JsonObject -> {
                                    // The name field is optional and becomes null when absent;
                                    // when present it must be a JSON string.
                                    val name = if (FieldPresence.hasField("name", String::class.java, backtrace.entries, candidate.map, "name")) {
                                        val nameField = candidate.map["name"] ?: throw Error.ParserDecoding.create(candidate, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                                        val nameString = nameField as? JsonString ?: throw Error.ParserDecoding.create(nameField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonString::class.java), nameField::class.java))
                                        nameString.string
                                    } else null
                                    // This pop runs whether or not name was present, so it
                                    // balances the push made by the presence check.
                                    backtrace.entries.removeLastOrNull()
                                    // Every candidate must have a weight, only a JSON number is
                                    // accepted, and its value is taken as is with no range check
                                    // here.
                                    val weightField = FieldDecoder.decodeField("weight", Double::class.javaObjectType, backtrace.entries, candidate.map, "weight") ?: throw Error.ParserDecoding.create(candidate, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                                    val weightNumber = weightField as? JsonNumber ?: throw Error.ParserDecoding.create(weightField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonNumber::class.java), weightField::class.java))
                                    val weight = weightNumber.value
                                    backtrace.entries.removeLastOrNull()
                                    // The filter field is optional, and inside it both include and
                                    // exclude are optional too, so an empty filter object still
                                    // produces Filters(null, null) rather than a null filter.
                                    val filter = if (FieldPresence.hasField("filter", Filters::class.java, backtrace.entries, candidate.map, "filter")) {
                                        val filterField = candidate.map["filter"] ?: throw Error.ParserDecoding.create(candidate, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                                        val filterRecord = filterField as? JsonObject ?: throw Error.ParserDecoding.create(filterField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), filterField::class.java))
                                        val include = if (FieldPresence.hasField("include", Selection::class.java, backtrace.entries, filterRecord.map, "include")) {
                                            val includeField = filterRecord.map["include"] ?: throw Error.ParserDecoding.create(filterRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                                            val includeRecord = includeField as? JsonObject ?: throw Error.ParserDecoding.create(includeField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), includeField::class.java))
                                            // Selection parsing is handed to ConfigMapper with the
                                            // same backtrace, so errors inside it report their
                                            // path under include.
                                            ConfigMapper.decodeSelection(includeRecord, backtrace)
                                        } else null
                                        backtrace.entries.removeLastOrNull()
                                        val exclude = if (FieldPresence.hasField("exclude", Selection::class.java, backtrace.entries, filterRecord.map, "exclude")) {
                                            val excludeField = filterRecord.map["exclude"] ?: throw Error.ParserDecoding.create(filterRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                                            val excludeRecord = excludeField as? JsonObject ?: throw Error.ParserDecoding.create(excludeField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), excludeField::class.java))
                                            ConfigMapper.decodeSelection(excludeRecord, backtrace)
                                        } else null
                                        // Pops exclude; filter itself is popped after this branch
                                        // ends.
                                        backtrace.entries.removeLastOrNull()
                                        Filters(include, exclude)
                                    } else null
                                    // Pops filter, again in both branches, so the next candidate
                                    // starts from the same stack depth.
                                    backtrace.entries.removeLastOrNull()
                                    WeightedCandidate(name, weight, filter)
                                }
                                else -> throw Error.ParserDecoding.create(candidate, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), candidate::class.java))
                            }
                        }
                    }
                    else -> throw Error.ParserDecoding.create(group, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonArray::class.java), group::class.java))
                }
            }
        } else null
        // Pops additionalConfigsDistributions even when the field was absent, keeping the stack
        // aligned with the presence check.
        backtrace.entries.removeLastOrNull()
        // An optional object whose keys become the keys of the resulting map, with each value
        // decoded into a CdnEntry.
        val additionalConfigs = if (FieldPresence.hasField("additionalConfigs", Map::class.java, backtrace.entries, from.map, "additionalConfigs")) {
            val configsField = from.map["additionalConfigs"] ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            val configsRecord = configsField as? JsonObject ?: throw Error.ParserDecoding.create(configsField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), configsField::class.java))
            configsRecord.map.map {
                val key = it.key
                val config = it.value
                when (config) {
                    is JsonObject -> {
                        // The key is looked up as one literal string that contains a dot, not as a
                        // nested path.
                        val propertyId = if (FieldPresence.hasField("propertyId.alternative", PropertyId::class.java, backtrace.entries, config.map, "propertyId.alternative")) {
                            val propertyIdField = config.map["propertyId.alternative"] ?: throw Error.ParserDecoding.create(config, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            val propertyIdString = propertyIdField as? JsonString ?: throw Error.ParserDecoding.create(propertyIdField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonString::class.java), propertyIdField::class.java))
                            // A parse failure is rethrown as a decoding error that carries the
                            // parser's own error and points at the offending string.
                            val result = PropertyId.parse(propertyIdString.string)
                            when (result) {
                                is Result.Success -> result.value
                                is Result.Failure -> throw Error.ParserDecoding.create(propertyIdString, backtrace, result.error)
                            }
                        } else null
                        backtrace.entries.removeLastOrNull()
                        // Each entry must have a settings field, and a missing one fails the whole
                        // decode rather than skipping that key.
                        val settingsField = FieldDecoder.decodeField("settings", Settings::class.java, backtrace.entries, config.map, "settings") ?: throw Error.ParserDecoding.create(config, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                        val settingsRecord = settingsField as? JsonObject ?: throw Error.ParserDecoding.create(settingsField, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), settingsField::class.java))
                        val settings = ConfigMapper.decodeConfig(settingsRecord, backtrace)
                        backtrace.entries.removeLastOrNull()
                        // Builds a pair so the mapped entries can be turned back into a map; the
                        // keys come from a JSON object map, so no two pairs share a key.
                        key to CdnEntry(propertyId, settings)
                    }
                    else -> throw Error.ParserDecoding.create(config, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonObject::class.java), config::class.java))
                }
            }.toMap<String, CdnEntry>()
        } else null
        // Pops additionalConfigs, the last of the top-level fields.
        backtrace.entries.removeLastOrNull()
        // An optional part stays null when its field is absent, which is distinct from an empty
        // list or an empty map.
        return ConfigResolver(common, additionalConfigsDistributions, additionalConfigs)
    }

}
