package com.alsalin.FlightScheduler.ui

/**
 * items 的默认 contentType 函数：对任意元素都返回 null。
 */
object MonitoringNoContentType : (Any?) -> Nothing? {
    /**
     * Null for every element leaves all rows with the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
