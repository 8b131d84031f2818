/*
 * HTTPClient's request methods; the enum name becomes the HTTP verb.
 */
package com.melrelix.playwiresdk.misc

internal enum class HTTPMethod {
    POST
}
