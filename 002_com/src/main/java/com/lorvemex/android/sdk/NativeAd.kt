/*
 * Wraps a platform native ad object, held without a compile-time type, and reads its text and
 * image assets by reflection into a NativeAdData map. The two sealed subclasses each hold one raw
 * object, and parseNativeAd picks a branch by subclass. Each branch first checks that the object
 * is an instance of the expected ad class, loaded through the object's own class loader. It then
 * calls getters by name and stops at the first failure inside a labelled run block, so later
 * getters are not called once one fails. The two formats holder objects are shared single
 * instances in the companion and supply the class names, Uri getter name and output keys.
 */
package com.lorvemex.android.sdk

import android.net.Uri

/**
 * This class represents a GMA's native ad object.
 */
@LorvemexAPI
public sealed class NativeAd {
    /**
     * Creates a NativeAd instance from an Object instance.
     *
     * @param nativeAdObject Original object instance. Accepted type:
     *  * `com.google.android.gms.ads.nativead.NativeAd` for GMA native ads
     */
    @LorvemexAPI
    public class GMA @LorvemexAPI constructor (@LorvemexAPI public val nativeAdObject: Any): NativeAd()
    /**
     * Creates a NativeAd instance from an Object instance.
     *
     * @param customNativeAdObject Original object instance. Accepted type:
     *  * `com.google.android.gms.ads.nativead.NativeCustomFormatAd` for GMA custom native ads
     */
    @LorvemexAPI
    public class GMACustom @LorvemexAPI constructor (@LorvemexAPI public val customNativeAdObject: Any): NativeAd()

    /**
     * Class name, getter name and data keys used when reading a GMA native ad.
     */
    internal class GMAFormats {
        /**
         * Resolved by name through the ad object's own class loader; the wrapped object passes the
         * check if it is this class or any subclass of it.
         */
        val nativeAdClassName = "com.google.android.gms.ads.nativead.NativeAd"
        /**
         * Called on each element of the images list. The four text getters (getBody and the
         * others) are string literals inside parseNativeAd, not fields here.
         */
        val imageUriGetter = "getUri"
        /**
         * This key and the four below are the NativeAdData keys. An entry is written only when its
         * value is non-null, or for images only when at least one URL was read.
         */
        val bodyKey = "body"
        val headlineKey = "headline"
        val callToActionKey = "call_to_action"
        val advertiserKey = "advertiser"
        val imagesKey = "images"
    }

    /**
     * Class name and getter name used when reading a GMA custom native ad.
     */
    internal class GMACustomFormats {
        /**
         * Checked the same way as nativeAdClassName, but only for the GMACustom branch.
         */
        val customFormatAdClassName = "com.google.android.gms.ads.nativead.NativeCustomFormatAd"
        /**
         * Called on each non-null object returned by getImage for an asset name.
         */
        val imageUriGetter = "getUri"
    }

    /**
     * Holds the single shared formats instances and the parser, so callers need no NativeAd
     * instance to parse one.
     */
    public companion object {
        @JvmField
        internal val gmaFormats = GMAFormats()

        @JvmField
        internal val gmaCustomFormats = GMACustomFormats()

        /**
         * Reads the assets of the wrapped native ad object through reflection.
         */
        @JvmStatic
        internal fun parseNativeAd(ad: NativeAd): Result<NativeAdData, Error> {
            // The when has no else branch because NativeAd is sealed and has exactly these two
            // subclasses; adding a third subclass forces a new branch here.
            return when (ad) {
                is GMA -> {
                    // Tags every failure from this branch, both in the per-item errors and in the
                    // outer NativeAdFormNativeAdData error.
                    val formatName = "gma"
                    val nativeAdObject = ad.nativeAdObject
                    // Any Throwable while reading the class loader is caught and turns into a null
                    // loader below. A null loader is then passed on to forName as is.
                    val classLoaderResult: Result<ClassLoader?, Throwable> = try {
                        Result.Success(nativeAdObject.javaClass.classLoader)
                    } catch (e: Throwable) {
                        Result.Failure(e)
                    }
                    val nativeAdClassLoader: ClassLoader? = when (classLoaderResult) {
                        is Result.Success -> classLoaderResult.value
                        is Result.Failure -> null
                    }
                    // canonicalName is null for anonymous and local classes; "None" is used as the
                    // display name in that case.
                    val platformClass = nativeAdObject.javaClass
                    val instance = Runtime.Instance(
                        Runtime.ClassType(platformClass.canonicalName ?: "None", platformClass),
                        nativeAdObject
                    )
                    // isAssignableFrom accepts the named class itself and every subclass or
                    // implementer. Any other object fails with RuntimeInstanceAssertIsKindOfClass,
                    // which describes both sides. A class-lookup failure is passed through
                    // unchanged.
                    val checkedInstance: Result<Runtime.Instance, Error> =
                        when (val nativeAdClass = Runtime.ClassType.forName(gmaFormats.nativeAdClassName, nativeAdClassLoader)) {
                            is Result.Success -> {
                                if (nativeAdClass.value.platformClass.isAssignableFrom(instance.classType.platformClass)) {
                                    Result.Success(instance)
                                } else {
                                    Result.Failure(
                                        Error.RuntimeInstanceAssertIsKindOfClass.create(
                                            instance.describe(),
                                            nativeAdClass.value.describe()
                                        )
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(nativeAdClass.error)
                        }
                    // Each return@parse leaves only this block, handing back a Failure. The first
                    // failing step therefore skips all later getter calls, and the when at the end
                    // still wraps the error.
                    val parsed: Result<NativeAdData, Error> = run parse@{
                        val adInstance = when (checkedInstance) {
                            is Result.Success -> checkedInstance.value
                            is Result.Failure -> return@parse Result.Failure(checkedInstance.error)
                        }

                        // Both a missing getBody getter and a failed or mistyped call give a
                        // Failure. The getter is asked for a String, with Casting::safeCast passed
                        // in as the conversion.
                        val bodyValue: Result<String?, Error> = when (val bodyProperty = adInstance.classType.property("getBody")) {
                            is Result.Success -> bodyProperty.value.getter.call(adInstance, arrayOf(), String::class.java, Casting::safeCast)
                            is Result.Failure -> Result.Failure(bodyProperty.error)
                        }
                        // A null body is allowed and only leaves out the body key later. Only a
                        // Failure stops the parse, wrapped with the format name and the instance
                        // description.
                        val body: String? = when (bodyValue) {
                            is Result.Success -> bodyValue.value
                            is Result.Failure -> return@parse Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    formatName,
                                    adInstance.describe(),
                                    bodyValue.error
                                )
                            )
                        }

                        // Same pattern as the body: a missing getter or a failed call gives a
                        // Failure, and a null result is kept as null.
                        val headlineValue: Result<String?, Error> = when (val headlineProperty = adInstance.classType.property("getHeadline")) {
                            is Result.Success -> headlineProperty.value.getter.call(adInstance, arrayOf(), String::class.java, Casting::safeCast)
                            is Result.Failure -> Result.Failure(headlineProperty.error)
                        }
                        val headline: String? = when (headlineValue) {
                            is Result.Success -> headlineValue.value
                            is Result.Failure -> return@parse Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    formatName,
                                    adInstance.describe(),
                                    headlineValue.error
                                )
                            )
                        }

                        // Same pattern as the body, using the getCallToAction getter.
                        val callToActionValue: Result<String?, Error> = when (val callToActionProperty = adInstance.classType.property("getCallToAction")) {
                            is Result.Success -> callToActionProperty.value.getter.call(adInstance, arrayOf(), String::class.java, Casting::safeCast)
                            is Result.Failure -> Result.Failure(callToActionProperty.error)
                        }
                        val callToAction: String? = when (callToActionValue) {
                            is Result.Success -> callToActionValue.value
                            is Result.Failure -> return@parse Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    formatName,
                                    adInstance.describe(),
                                    callToActionValue.error
                                )
                            )
                        }

                        // Same pattern as the body, using the getAdvertiser getter.
                        val advertiserValue: Result<String?, Error> = when (val advertiserProperty = adInstance.classType.property("getAdvertiser")) {
                            is Result.Success -> advertiserProperty.value.getter.call(adInstance, arrayOf(), String::class.java, Casting::safeCast)
                            is Result.Failure -> Result.Failure(advertiserProperty.error)
                        }
                        val advertiser: String? = when (advertiserValue) {
                            is Result.Success -> advertiserValue.value
                            is Result.Failure -> return@parse Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    formatName,
                                    adInstance.describe(),
                                    advertiserValue.error
                                )
                            )
                        }

                        // Requested as a List. Unlike the four text getters, a failure here is
                        // returned without the NativeAdFormNativeAdDataItemOfUnexpectedType2
                        // wrapper.
                        val imagesValue: Result<List<*>?, Error> = when (val imagesProperty = adInstance.classType.property("getImages")) {
                            is Result.Success -> imagesProperty.value.getter.call(adInstance, arrayOf(), List::class.java, Casting::safeCast)
                            is Result.Failure -> Result.Failure(imagesProperty.error)
                        }
                        // A null list gives an empty array, so no images key is written.
                        val imageUrls: Array<String> = when (imagesValue) {
                            is Result.Failure -> return@parse Result.Failure(imagesValue.error)
                            is Result.Success -> {
                                val images = imagesValue.value
                                if (images == null) {
                                    emptyArray()
                                } else {
                                    // filterNotNull drops null elements, and every mapped element
                                    // is a Success, so filterIsInstance keeps them all. For
                                    // example, [imgA, null, imgB] gives two instances.
                                    val imageInstances = images.filterNotNull().map<Any, Result<Runtime.Instance, Error>> { image ->
                                        val imageClass = image.javaClass
                                        Result.Success(
                                            Runtime.Instance(
                                                Runtime.ClassType(imageClass.canonicalName ?: "None", imageClass),
                                                image
                                            )
                                        )
                                    }.filterIsInstance<Result.Success<Runtime.Instance>>()
                                    // The Uri getter is looked up on each element's own runtime
                                    // class, so list elements of different classes are each
                                    // resolved separately.
                                    val uriResults: List<Result<Uri?, Error>> = imageInstances.map { imageInstance ->
                                        val image = imageInstance.value
                                        when (val uriProperty = image.classType.property(gmaFormats.imageUriGetter)) {
                                            is Result.Success -> uriProperty.value.getter.call(image, arrayOf(), Uri::class.java, Casting::safeCast)
                                            is Result.Failure -> Result.Failure(uriProperty.error)
                                        }
                                    }
                                    // URLs keep the order of the images list.
                                    val urls = ArrayList<String>()
                                    // A null Uri is skipped, but the first Failure stops the whole
                                    // parse. For example, with three images where the second gives
                                    // a null Uri, two URLs remain. If the second image fails
                                    // instead, no NativeAdData is returned at all.
                                    for (uriResult in uriResults) {
                                        when (uriResult) {
                                            is Result.Success -> uriResult.value?.let { urls.add(it.toString()) }
                                            is Result.Failure -> return@parse Result.Failure(uriResult.error)
                                        }
                                    }
                                    urls.toTypedArray()
                                }
                            }
                        }

                        // LinkedHashMap keeps insertion order, so present keys appear as body,
                        // headline, call_to_action, advertiser, images.
                        val values = LinkedHashMap<String, NativeAdData.Value>()
                        if (body != null) {
                            values[gmaFormats.bodyKey] = NativeAdData.Value.stringValue(body)
                        }
                        if (headline != null) {
                            values[gmaFormats.headlineKey] = NativeAdData.Value.stringValue(headline)
                        }
                        if (callToAction != null) {
                            values[gmaFormats.callToActionKey] = NativeAdData.Value.stringValue(callToAction)
                        }
                        if (advertiser != null) {
                            values[gmaFormats.advertiserKey] = NativeAdData.Value.stringValue(advertiser)
                        }
                        // An images list whose elements all gave null Uris ends up empty here and
                        // is omitted like a null list.
                        if (imageUrls.isNotEmpty()) {
                            values[gmaFormats.imagesKey] = NativeAdData.Value.arrayValue(imageUrls)
                        }
                        // The map may be empty when every getter returned null; that still counts
                        // as Success.
                        Result.Success(NativeAdData(values))
                    }
                    // A success passes through unchanged. Any failure, including a failed class
                    // check, is wrapped once more in NativeAdFormNativeAdData with the format
                    // name.
                    when (parsed) {
                        is Result.Success -> Result.Success(parsed.value)
                        is Result.Failure -> Result.Failure(Error.NativeAdFormNativeAdData.create(formatName, parsed.error))
                    }
                }
                is GMACustom -> {
                    // Tags every failure from the custom branch, as "gma" does in the other
                    // branch.
                    val formatName = "gmaCustom"
                    val customNativeAdObject = ad.customNativeAdObject
                    // Same class-loader fallback as the GMA branch: any Throwable turns into a
                    // null loader.
                    val classLoaderResult: Result<ClassLoader?, Throwable> = try {
                        Result.Success(customNativeAdObject.javaClass.classLoader)
                    } catch (e: Throwable) {
                        Result.Failure(e)
                    }
                    val nativeAdClassLoader: ClassLoader? = when (classLoaderResult) {
                        is Result.Success -> classLoaderResult.value
                        is Result.Failure -> null
                    }
                    val platformClass = customNativeAdObject.javaClass
                    val instance = Runtime.Instance(
                        Runtime.ClassType(platformClass.canonicalName ?: "None", platformClass),
                        customNativeAdObject
                    )
                    // Same kind-of check as the GMA branch, against customFormatAdClassName. An
                    // object of a different class fails here before any asset getter is called.
                    val checkedInstance: Result<Runtime.Instance, Error> =
                        when (val nativeCustomFormatAdClass = Runtime.ClassType.forName(gmaCustomFormats.customFormatAdClassName, nativeAdClassLoader)) {
                            is Result.Success -> {
                                if (nativeCustomFormatAdClass.value.platformClass.isAssignableFrom(instance.classType.platformClass)) {
                                    Result.Success(instance)
                                } else {
                                    Result.Failure(
                                        Error.RuntimeInstanceAssertIsKindOfClass.create(
                                            instance.describe(),
                                            nativeCustomFormatAdClass.value.describe()
                                        )
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(nativeCustomFormatAdClass.error)
                        }
                    // Same labelled early-return block as the GMA branch. Here only the asset-name
                    // list and the two method lookups can fail the parse; single assets cannot.
                    val parsed: Result<NativeAdData, Error> = run parse@{
                        val adInstance = when (checkedInstance) {
                            is Result.Success -> checkedInstance.value
                            is Result.Failure -> return@parse Result.Failure(checkedInstance.error)
                        }

                        // The asset names must be present: a null list is reported as an error
                        val assetNamesValue: Result<List<*>, Error> = when (val assetNamesProperty = adInstance.classType.property("getAvailableAssetNames")) {
                            is Result.Success -> {
                                // Kept in a local so both error cases below can describe the
                                // getter.
                                val assetNamesGetter = assetNamesProperty.value.getter
                                when (val assetNamesResult = assetNamesGetter.call(adInstance, arrayOf(), List::class.java, Casting::safeCast)) {
                                    is Result.Success -> {
                                        val names = assetNamesResult.value
                                        // A null list is turned into
                                        // RuntimeMethodGetNonNullableValueIsMissing. It names the
                                        // instance, the getter and the List class string, instead
                                        // of being treated as no assets.
                                        if (names == null) {
                                            Result.Failure(
                                                Error.RuntimeMethodGetNonNullableValueIsMissing.create(
                                                    adInstance.describe(),
                                                    assetNamesGetter.describe(),
                                                    List::class.java.toString()
                                                )
                                            )
                                        } else {
                                            Result.Success(names)
                                        }
                                    }
                                    is Result.Failure -> Result.Failure(
                                        Error.RuntimeMethodGetNonNullable.create(
                                            adInstance.describe(),
                                            assetNamesGetter.describe(),
                                            assetNamesResult.error
                                        )
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(assetNamesProperty.error)
                        }
                        // Failures from the asset-name lookup get the same per-item wrapper the
                        // GMA text getters use.
                        val assetNames: List<*> = when (assetNamesValue) {
                            is Result.Success -> assetNamesValue.value
                            is Result.Failure -> return@parse Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    formatName,
                                    adInstance.describe(),
                                    assetNamesValue.error
                                )
                            )
                        }

                        // Both getText and getImage are looked up with one String parameter before
                        // any asset is read. If either is missing the whole parse fails, even when
                        // the name list is empty.
                        val stringValueFunction = when (val textMethod = adInstance.classType.method("getText", String::class.java)) {
                            is Result.Success -> textMethod.value
                            is Result.Failure -> return@parse Result.Failure(textMethod.error)
                        }
                        val imageValueFunction = when (val imageMethod = adInstance.classType.method("getImage", String::class.java)) {
                            is Result.Success -> imageMethod.value
                            is Result.Failure -> return@parse Result.Failure(imageMethod.error)
                        }

                        // Keys are the asset names as reported by the ad, in list order. Elements
                        // of the name list that are not Strings are dropped by filterIsInstance.
                        val values = LinkedHashMap<String, NativeAdData.Value>()
                        // Failures while reading a single asset are skipped
                        for (assetName in assetNames.filterIsInstance<String>()) {
                            // Requested as a CharSequence and stored through toString. Any text
                            // object that is a CharSequence therefore becomes a plain String
                            // value.
                            val textResult = stringValueFunction.call(adInstance, arrayOf(assetName), CharSequence::class.java, Casting::safeCast)
                            if (textResult is Result.Success) {
                                textResult.value?.let {
                                    values[assetName] = NativeAdData.Value.stringValue(it.toString())
                                }
                            }

                            // Read after the text for the same name. When both give a value, the
                            // image URL replaces the text under that asset name in the map.
                            val imageResult = imageValueFunction.call(adInstance, arrayOf(assetName), Any::class.java, Casting::safeCast)
                            if (imageResult is Result.Success) {
                                val image = imageResult.value
                                if (image != null) {
                                    val imageClass = image.javaClass
                                    val imageInstance = Runtime.Instance(
                                        Runtime.ClassType(imageClass.canonicalName ?: "None", imageClass),
                                        image
                                    )
                                    // The Uri getter is resolved on each image object's runtime
                                    // class. A lookup failure or a null Uri leaves any text value
                                    // for the name in place.
                                    val uriResult: Result<Uri?, Error> = when (val uriProperty = imageInstance.classType.property(gmaCustomFormats.imageUriGetter)) {
                                        is Result.Success -> uriProperty.value.getter.call(imageInstance, arrayOf(), Uri::class.java, Casting::safeCast)
                                        is Result.Failure -> Result.Failure(uriProperty.error)
                                    }
                                    if (uriResult is Result.Success) {
                                        // The image's Uri is stored as a string value, not an
                                        // array, unlike the GMA images key.
                                        uriResult.value?.let {
                                            values[assetName] = NativeAdData.Value.stringValue(it.toString())
                                        }
                                    }
                                }
                            }
                        }
                        // An asset whose text and image both fail or return null gets no entry.
                        // The result can be an empty map when none of the names yield a value.
                        Result.Success(NativeAdData(values))
                    }
                    // As in the GMA branch, a failure is wrapped in NativeAdFormNativeAdData
                    // tagged "gmaCustom".
                    when (parsed) {
                        is Result.Success -> Result.Success(parsed.value)
                        is Result.Failure -> Result.Failure(Error.NativeAdFormNativeAdData.create(formatName, parsed.error))
                    }
                }
            }
        }
    }
}
