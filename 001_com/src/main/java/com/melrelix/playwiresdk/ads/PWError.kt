package com.melrelix.playwiresdk.ads

/**
 * Class that contains information about error cases
 * @param message contains the text description of an error
 */
public class PWError internal constructor(message: String) : Error(message) {

}
