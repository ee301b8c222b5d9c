package com.torvevia.speedcam.ui

private class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must be inside items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
