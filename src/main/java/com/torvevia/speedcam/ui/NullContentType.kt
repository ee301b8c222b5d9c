package com.torvevia.speedcam.ui

/**
 * This returns null for every item, whatever its value.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
