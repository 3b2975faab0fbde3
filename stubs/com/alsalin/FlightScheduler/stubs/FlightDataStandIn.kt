/*
 * Stand-in for the flight-data hosts: info.flightdata.example (POST /flightws/gfids/getGfidsFlightDataVO,
 * polled by FlightMonitoringService) and flight-data.example (GET /api/flight/<token>, called by
 * FlightMechanicViewModel.searchRemovedFlight). It holds flights in the API's row shape (GfidsFlightRaw),
 * keeps the rows whose fields equal the non-blank keys of the posted filter JSON (e.g. "flgto": "广州"),
 * pages them by the filter's page/current/pageNumber and limit/size/pageSize keys (at most maxPageSize
 * rows a page), renews the session cookie's expiry with Set-Cookie on each answer (with rotateSessions, replaces
 * the session with a new one, as servers that rotate session ids do), and answers 401 when the session cookie
 * or the token is not one it issued. login() stands for the portal login that hands the
 * app its cookie and token; logOut() ends every session. Tests change `flights` to change its data.
 */
package com.alsalin.FlightScheduler.stubs

import com.alsalin.FlightScheduler.model.GfidsFlightRaw
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class FlightDataStandIn(private val maxPageSize: Int = 50) : StandInHost {
    data class Session(val cookie: String, val token: String)

    override val hostNames = setOf("info.flightdata.example", "flight-data.example")

    val flights: MutableList<GfidsFlightRaw> = CopyOnWriteArrayList(sampleFlights())
    @Volatile var rotateSessions = false

    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val gson = GsonBuilder().serializeNulls().create()

    fun login(): Session {
        val token = UUID.randomUUID().toString()
        tokens += token
        val session = UUID.randomUUID().toString().also { sessions += it }
        return Session("SESSION=$session", token)
    }

    fun logOut() {
        sessions.clear()
        tokens.clear()
    }

    override fun handle(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        return when {
            request.method == "POST" && path == "/flightws/gfids/getGfidsFlightDataVO" -> {
                val session = sessionOf(request.getHeader("Cookie"))
                val authorization = request.getHeader("Authorization")
                if (session == null || (authorization != null && authorization !in tokens)) {
                    return MockResponse().setResponseCode(401)
                }
                val filter = JSONObject(request.body.readUtf8())
                val page = listOf("page", "current", "pageNumber").firstOrNull(filter::has)?.let(filter::optInt) ?: 1
                val size = (listOf("limit", "size", "pageSize").firstOrNull(filter::has)?.let(filter::optInt) ?: 10)
                    .coerceIn(1, maxPageSize)
                val matching = rows().filter { row ->
                    filter.keys().asSequence().all { key ->
                        val wanted = filter.opt(key)
                        !row.has(key) || wanted !is String || wanted.isBlank() ||
                            (!row[key].isJsonNull && row[key].asString == wanted)
                    }
                }
                val pageRows = JsonArray().apply { matching.drop((page - 1) * size).take(size).forEach(::add) }
                val issued = if (rotateSessions) UUID.randomUUID().toString().also { sessions -= session; sessions += it } else session
                MockResponse()
                    .addHeader("Set-Cookie", "SESSION=$issued; Max-Age=1800; Path=/; HttpOnly")
                    .setBody(JsonObject().apply { addProperty("total", matching.size); add("rows", pageRows) }.toString())
            }
            request.method == "GET" && path.startsWith("/api/flight/") -> {
                if (path.removePrefix("/api/flight/") !in tokens || sessionOf(request.getHeader("Authorization")) == null) {
                    return MockResponse().setResponseCode(401)
                }
                MockResponse().setBody(JsonObject().apply { add("rows", JsonArray().apply { rows().forEach(::add) }) }.toString())
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun rows(): List<JsonObject> = flights.map { gson.toJsonTree(it).asJsonObject }

    private fun sessionOf(cookies: String?) =
        cookies.orEmpty().split(";").map { it.trim().substringAfter("SESSION=", "") }.firstOrNull { it in sessions }

    private companion object {
        const val HOUR = 3_600_000L

        /** Five flights around the present (Beijing time is what the parser reads): four to 广州, one to 深圳. */
        fun sampleFlights(): List<GfidsFlightRaw> {
            val now = Date().time / 60_000 * 60_000
            fun row(id: Long, reg: String, flight: String, from: String, to: String, dep: Int, arr: Int, stand: String) =
                GfidsFlightRaw(id, flight, reg, "A320", from, to, now + dep * HOUR, null, null, now + arr * HOUR,
                    null, null, stand, now + (arr + 2) * HOUR, "过站", null)
            return listOf(
                row(1, "B-6501", "CZ3102", "北京", "广州", -2, 1, "101"),
                row(2, "B-6502", "CZ3504", "上海", "广州", -1, 2, "102"),
                row(3, "B-6503", "CZ3906", "成都", "广州", 0, 3, "103"),
                row(4, "B-6504", "CZ3308", "杭州", "广州", 1, 4, "104"),
                row(5, "B-6505", "CZ3610", "北京", "深圳", 1, 4, "201"),
            )
        }
    }
}
