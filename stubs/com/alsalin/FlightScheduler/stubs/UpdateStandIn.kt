/*
 * Stand-in for the update server updates.example: GET /update.json describes the one package it
 * holds (AppUpdateInfo: versionCode set by the caller, its versionName and log, the download URL on
 * this host), and that package (seeded random bytes made here) is served at its URL with HEAD and
 * byte ranges (206 with Content-Range); any other path is 404.
 */
package com.alsalin.FlightScheduler.stubs

import java.util.Collections
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

class UpdateStandIn(val versionCode: Int, size: Int = 3 * 1024 * 1024) : StandInHost {
    override val hostNames = setOf("updates.example")

    val versionName = "$versionCode.0"
    val apkBytes: ByteArray = Random(versionCode).nextBytes(size)
    private val apkPath = "/FlightScheduler_v$versionName.apk"

    /** The Range headers of the package requests, in the order they came. */
    val rangesSeen: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun handle(request: RecordedRequest): MockResponse = when (request.path) {
        "/update.json" -> MockResponse().setBody(
            JSONObject()
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("updateLog", "Version $versionName")
                .put("downloadUrl", "https://updates.example$apkPath")
                .put("isForceUpdate", false)
                .toString()
        )
        apkPath -> servePackage(request)
        else -> MockResponse().setResponseCode(404)
    }

    private fun servePackage(request: RecordedRequest): MockResponse {
        if (request.method == "HEAD") {
            return MockResponse().setHeader("Content-Length", apkBytes.size).setHeader("Accept-Ranges", "bytes")
        }
        val range = request.getHeader("Range") ?: return MockResponse().setBody(Buffer().write(apkBytes))
        rangesSeen += range
        val (first, last) = range.removePrefix("bytes=").split("-").map { it.toInt() }
        val end = minOf(last, apkBytes.size - 1)
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $first-$end/${apkBytes.size}")
            .setBody(Buffer().write(apkBytes, first, end - first + 1))
    }
}
