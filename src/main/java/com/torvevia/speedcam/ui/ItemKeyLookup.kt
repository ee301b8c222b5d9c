package com.torvevia.speedcam.ui

private class ItemKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * The index must be inside items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
