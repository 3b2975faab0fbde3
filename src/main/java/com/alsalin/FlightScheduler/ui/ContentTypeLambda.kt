package com.alsalin.FlightScheduler.ui

/**
 * Turns an item-based content type into an index-based one. The index must be in range.
 */
private class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    // 从 items 中取出 index 对应的元素并返回 contentType(item)
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
