/*
 * A single check over its own parameter type P, returning Satisfied or Failure.
 */
package com.melrelix.playwiresdk.ads.preconditions

interface AdPrecondition<P> {
    fun check(params: P): AdPreconditionResult
}
