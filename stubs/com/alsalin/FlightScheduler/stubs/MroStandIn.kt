/*
 * Stand-in for the MRO servers: portal.maint-hub.example (the login portal whose Admin-Token cookie
 * the app reads, and its keep-alive .../dev-api/maintenance/plan/export/home), mro.example (the staff
 * lookup .../arrangeWorkUser/schedulingUsers) and maintenance-portal.example (the work assignments:
 * .../arrangeWorkDetail/schedulingList to query, .../arrangeWorkDetail/scheduling to save).
 * It holds the staff list and the work assignments, issues tokens (issueToken, what the login page
 * would put in the Admin-Token cookie), answers 401 to any other token, filters the staff by keyword
 * and applies dispatch and recall to its assignments.
 */
package com.alsalin.FlightScheduler.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class MroStandIn(
    private val staff: List<Staff> = DEFAULT_STAFF,
    assignments: List<Assignment> = emptyList()
) : StandInHost {
    data class Staff(val code: String, val name: String, val workshopName: String, val classTeamName: String)

    /** One work detail of a flight on a day; userCodes are the maintainers dispatched to it. */
    data class Assignment(
        val id: String, val acReg: String, val flightNo: String, val date: String,
        val status: String = "待派工", val userCodes: List<String> = emptyList()
    )

    override val hostNames = setOf("portal.maint-hub.example", "mro.example", "maintenance-portal.example")

    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val details = ConcurrentHashMap(assignments.associateBy { it.id })

    /** The work assignments as they stand now. */
    val assignments: List<Assignment> get() = details.values.sortedBy { it.id }

    /** Logs in: the token the portal would leave in the Admin-Token cookie. */
    fun issueToken(): String = UUID.randomUUID().toString().replace("-", "").also { tokens.add(it) }

    override fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        val token = if (path == KEEP_ALIVE) {
            request.getHeader("Cookie").orEmpty().split(";").map { it.trim() }
                .lastOrNull { it.startsWith("Admin-Token=") }?.substringAfter("=")
        } else {
            request.getHeader("authorization")?.removePrefix("Bearer ")
        }
        if (token == null || token !in tokens) return json(401, JSONObject().put("code", 401).put("msg", "认证失败，无法访问系统资源"))
        val body = if (request.method == "POST") JSONObject(request.body.readUtf8()) else JSONObject()
        val param = body.optJSONObject("param") ?: JSONObject()
        return when (path) {
            KEEP_ALIVE -> ok(JSONObject().put("code", 200).put("msg", "操作成功"))
            USERS -> {
                val keyword = param.optString("keyword")
                val found = staff.filter { it.name.contains(keyword) }
                ok(page(found.map {
                    JSONObject().put("code", it.code).put("name", it.name)
                        .put("workshopName", it.workshopName).put("classTeamName", it.classTeamName)
                }))
            }
            QUERY -> {
                val found = assignments.filter {
                    it.acReg == param.optString("acReg") && it.flightNo == param.optString("flightNo") &&
                        it.date == param.optString("date")
                }
                ok(page(found.map { a ->
                    val users = JSONArray(a.userCodes.map { code ->
                        JSONObject().put("code", code).put("name", staff.find { it.code == code }?.name.orEmpty())
                    })
                    JSONObject().put("id", a.id).put("status", a.status).put("users", users)
                }))
            }
            SAVE -> {
                val id = body.optString("id")
                val codes = body.optJSONArray("userCodes") ?: JSONArray()
                val updated = details.computeIfPresent(id) { _, a ->
                    a.copy(userCodes = (0 until codes.length()).map { codes.getString(it) })
                }
                if (updated == null) ok(JSONObject().put("code", 500).put("msg", "工作记录不存在: $id"))
                else ok(JSONObject().put("code", 200).put("msg", "操作成功"))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun page(records: List<JSONObject>) = JSONObject().put("code", 200).put("msg", "操作成功")
        .put("data", JSONObject().put("records", JSONArray(records)).put("total", records.size))

    private fun ok(answer: JSONObject) = json(200, answer)

    private fun json(code: Int, answer: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json;charset=UTF-8").setBody(answer.toString())

    companion object {
        private const val KEEP_ALIVE = "/dev-api/maintenance/plan/export/home"
        private const val USERS = "/portal/api/airline-plan/arrangeWorkUser/schedulingUsers"
        private const val QUERY = "/portal/api/airline-plan/arrangeWorkDetail/schedulingList"
        private const val SAVE = "/portal/api/airline-plan/arrangeWorkDetail/scheduling"

        val DEFAULT_STAFF = listOf(
            Staff("M1001", "张伟", "维修一车间", "航前班组"),
            Staff("M1002", "张伟明", "维修一车间", "航后班组"),
            Staff("M2001", "王芳", "维修一车间", "航前班组"),
            Staff("M2002", "王芳", "维修二车间", "定检班组"),
            Staff("M3001", "李强", "维修二车间", "航后班组")
        )
    }
}
