/*
 * Searches the MRO scheduling-users endpoint by the mechanic's name for one date and turns the
 * reply into match candidates. Every outcome is handed to the main thread. An HTTP 401 goes to
 * TokenExpiredCoroutine. A usable reply goes to ApplyMatchResultCoroutine with exact-name matches
 * plus every parsed engineer. A reply with no records goes to NoRecordFoundCoroutine. Any thrown
 * exception goes to MatchErrorCoroutine.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context

import com.alsalin.FlightScheduler.model.Mechanic

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun FlightMechanicViewModel.matchMroIdInBackground(
    finalToken: String,
    mechanic: Mechanic,
    todayStr: String,
    context: Context
) {
    try {
        val jsonRequest = JSONObject()
        val jsonParam = JSONObject()
        jsonParam.put("workshopId", "")
        jsonParam.put("classTeamId", "")
        // The name is sent only as a search keyword, so records are checked for an exact name
        // below.
        jsonParam.put("keyword", mechanic.name)
        jsonParam.put("airportCode", "CAN")
        jsonParam.put("workStatus", "")
        jsonParam.put("station", "CAN")
        jsonParam.put("date", todayStr)
        jsonRequest.put("param", jsonParam)
        // Only the first page, of at most 99 records, is requested and no further pages are
        // fetched.
        jsonRequest.put("current", 1)
        jsonRequest.put("size", 99)

        val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build()

        val body = jsonRequest.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("https://mro.example/portal/api/airline-plan/arrangeWorkUser/schedulingUsers").post(body).addHeader("authorization", finalToken).build()

        // Blocking call, so the caller must already be off the main thread.
        val response = client.newCall(request).execute()
        val responseBody = response.body?.string()

        // The 401 check runs before parsing, so an expired token gets its own handler instead of
        // the no-record path.
        if (response.code == 401) {
            withContext(Dispatchers.Main, TokenExpiredCoroutine(this, context))
            return
        }

        if (responseBody != null) {
            val jsonResponse = JSONObject(responseBody)
            // The code field inside the JSON must also be 200; otherwise control falls through to
            // the no-record path.
            if (jsonResponse.optInt("code") == 200) {
                val dataObj = jsonResponse.optJSONObject("data")
                val records = dataObj?.optJSONArray("records")
                if (records != null && records.length() > 0) {
                    val matches = mutableListOf<MroMatchCandidate>()
                    val allEngineers = mutableListOf<MroMatchCandidate>()
                    for (i in 0 until records.length()) {
                        val item = records.optJSONObject(i)
                        if (item != null) {
                            // Missing workshop or team names fall back to placeholder text and are
                            // joined as "workshop - team".
                            val ws = item.optString("workshopName", "未知部门")
                            val cls = item.optString("classTeamName", "未知班组")
                            val code = item.optString("code")
                            val name = item.optString("name")

                            val candidate = MroMatchCandidate(code, name, "$ws - $cls")
                            allEngineers.add(candidate)
                            // Only exact name equality counts as a match, while allEngineers keeps
                            // every parsed record. For example, three records with one identical
                            // name give one match and three engineers.
                            if (candidate.name == mechanic.name) matches.add(candidate)
                        }
                    }
                    // The return skips the no-record fallback below.
                    withContext(Dispatchers.Main, ApplyMatchResultCoroutine(matches, mechanic, this@matchMroIdInBackground, context, allEngineers))
                    return
                }
            }
        }
        // Reached for a null body, a non-200 code, missing data, or an empty records array.
        withContext(Dispatchers.Main, NoRecordFoundCoroutine(context))
    } catch (e: Exception) {
        // 拦截超时等各种异常，在主线程提示
        withContext(Dispatchers.Main, MatchErrorCoroutine(context, e))
    }
}
