/*
 * Declares a marker annotation that tags declarations of many kinds, including type aliases,
 * constructors and parameters, as public API.
 */
package com.lorvemex.android.sdk

/**
 * Indicates public API.
 */
@Target(
    AnnotationTarget.CLASS, AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CONSTRUCTOR,
    AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER,
    AnnotationTarget.TYPEALIAS,
)
/**
 * Binary retention keeps the marker in compiled class files but hides it from run-time reflection.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class LorvemexAPI
