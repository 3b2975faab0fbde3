/*
 * Turns flight JSON into `ScrapedFlight` lists by two routes: row maps from the DOM extraction
 * script, and raw API payloads mapped through `GfidsFlightRaw`. Both routes drop rows whose
 * trimmed gate is blank or `--`, and both build ids from the same four fields via
 * `generateStableId`. The HTML route logs errors and returns an empty list. The API route logs and
 * rethrows, so its callers must handle failures.
 */
package com.alsalin.FlightScheduler.ui

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.alsalin.FlightScheduler.model.GfidsFlightRaw
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 解析由JavaScript提取的航班JSON字符串 (HTML宏观爬取逻辑)
 */
fun parseFlightScheduleJson(jsonString: String): List<ScrapedFlight> {
    return try {
        // Each row is read as a string-to-string map. Keys missing from a row come back as null
        // and default to an empty string below.
        val listType = object : TypeToken<List<Map<String, String>>>() {}.type
        val rawList: List<Map<String, String>> = Gson().fromJson(jsonString, listType)

        rawList.mapNotNull { item ->
            val tailNumber = item["tailNumber"] ?: ""
            val flightNumber = item["flightNumber"] ?: ""
            val flightDate = item["flightDate"] ?: ""
            val departureAirport = item["departureAirport"] ?: ""
            val gateRaw = item["gate"]?.trim() ?: ""

            // This repeats the script's gate filter, so rows from any other source of this JSON
            // shape are filtered the same way.
            if (gateRaw == "--" || gateRaw.isBlank()) {
                null
            } else {
                // The id takes only tail, flight number, date and departure airport, so changes to
                // gate, times or status do not feed into it.
                val stableId = generateStableId(tailNumber, flightNumber, flightDate, departureAirport)
                ScrapedFlight(
                    id = stableId,
                    tailNumber = tailNumber,
                    aircraftType = item["aircraftType"] ?: "",
                    flightNumber = flightNumber,
                    departureAirport = departureAirport,
                    arrivalAirport = item["arrivalAirport"] ?: "",
                    flightDate = flightDate,
                    etdEta = item["etdEta"] ?: "",
                    nextDeparture = item["nextDeparture"] ?: "",
                    gate = gateRaw,
                    maintenanceTask = item["maintenanceTask"] ?: "",
                    preciseStatus = item["preciseStatus"] ?: ""
                )
            }
        }
    } catch (e: Exception) {
        // Any parse failure yields an empty list instead of an exception, so callers cannot tell
        // bad input from an empty table.
        Log.e("WebScraper", "HTML JSON解析错误", e)
        emptyList()
    }
}

/**
 * 解析直接从 API 返回的航班数据列表 (API 拦截逻辑)
 */
fun parseApiResponse(jsonString: String): List<ScrapedFlight> {
    try {
        val jsonElement = JsonParser.parseString(jsonString)

        // 容错剥离：解析外层壳 (rows, data, list)
        val rowsArray = if (jsonElement.isJsonObject) {
            val obj = jsonElement.asJsonObject
            // When several wrappers are present, `rows` wins over `data`, and `data` wins over
            // `list`. `asJsonArray` throws if the chosen field is not an array, and that exception
            // reaches the catch below.
            when {
                obj.has("rows") -> obj.get("rows").asJsonArray
                obj.has("data") -> obj.get("data").asJsonArray
                obj.has("list") -> obj.get("list").asJsonArray
                else -> throw IllegalStateException("API结构未知")
            }
        } else {
            // A top-level value that is neither an object nor an array makes `asJsonArray` throw
            // here.
            jsonElement.asJsonArray
        }

        // 使用 GfidsFlightRaw 映射数据表
        val listType = object : TypeToken<List<GfidsFlightRaw>>() {}.type
        val rawList: List<GfidsFlightRaw> = Gson().fromJson(rowsArray, listType)

        // 设置北京时间 (UTC+8) 格式化工具，确保航班时间不会错乱
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
        // New formatter instances are made on each call and pinned to Asia/Shanghai, so output
        // does not follow the device zone. A timestamp at 22:13 UTC formats as `06:13` and falls
        // on the next calendar day.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }

        val finalFlightList = rawList.mapNotNull { item ->
            val gateRaw = item.gate?.trim() ?: ""
            // The label returns null from the lambda only, so `mapNotNull` drops this row and
            // continues with the rest.
            if (gateRaw == "--" || gateRaw.isBlank()) return@mapNotNull null

            // 优先使用实际时间 (atd/ata)，如果是未起降的航班，依次降级寻找 预计时间 (etd/eta) -> 计划时间 (std/sta)，时间戳为 0 视为缺失
            val rawDepTime = listOf(item.atd, item.etd, item.std).firstOrNull { it != null && it != 0L }
            val rawArrTime = listOf(item.ata, item.eta, item.sta).firstOrNull { it != null && it != 0L }

            // Either side can be empty on its own. Departure at 08:30 with no arrival gives
            // `08:30/`, while both missing gives an empty `etdEta` rather than a bare `/`.
            val etdStr = if (rawDepTime == null || rawDepTime == 0L) "" else timeFormat.format(Date(rawDepTime))
            val etaStr = if (rawArrTime == null || rawArrTime == 0L) "" else timeFormat.format(Date(rawArrTime))

            // 航班日期：依次取 std/sta/etd/eta 时间戳（0 视为缺失）转换为 yyyy-MM-dd，均无则使用当前时间
            val anyTime = listOf(item.std, item.sta, item.etd, item.eta).firstOrNull { it != null && it != 0L } ?: System.currentTimeMillis()
            // The date prefers scheduled times over estimates, unlike the time fields, which
            // prefer actuals. The current-time fallback makes the date, and thus the id, depend on
            // when parsing runs.
            val actualFlightDate = dateFormat.format(Date(anyTime))

            // A missing tail becomes `未知` here, while the HTML route uses an empty string, so the
            // same flight can get different ids by route.
            val tail = item.tailNumber ?: "未知"
            val fNum = item.flightNumber ?: ""
            val dep = item.depAirport ?: ""
            val stableId = generateStableId(tail, fNum, actualFlightDate, dep)

            // A zero or null `nextDeparture` becomes an empty string. Any other value is formatted
            // as `HH:mm` in the same zone.
            ScrapedFlight(
                id = stableId,
                tailNumber = tail,
                aircraftType = item.aircraftType ?: "",
                flightNumber = fNum,
                departureAirport = dep,
                arrivalAirport = item.arrAirport ?: "",
                flightDate = actualFlightDate,
                etdEta = if (etdStr.isEmpty() && etaStr.isEmpty()) "" else "$etdStr/$etaStr",
                nextDeparture = item.nextDeparture?.takeIf { it != 0L }?.let { timeFormat.format(Date(it)) } ?: "",
                gate = gateRaw,
                maintenanceTask = item.task ?: "",
                preciseStatus = item.radarStatus ?: ""
            )
        }

        return finalFlightList
    } catch (e: Exception) {
        Log.e("ApiParser", "API解析失败: ${e.message}")
        // Unlike `parseFlightScheduleJson`, failures propagate after logging, including unknown
        // wrappers and non-array fields.
        throw e // 将异常抛给调用方处理
    }
}
