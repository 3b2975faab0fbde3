/*
 * Turns an element key function into an index-based one by reading items at that index.
 */
package com.alsalin.FlightScheduler.ui

import com.alsalin.FlightScheduler.model.Mechanic

/**
 * 按索引取出机械员，再交给 key 函数计算条目 key。
 */
class MechanicPoolKeyWrapper(
    private val key: (Any?) -> Any?,
    private val items: List<Mechanic>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
