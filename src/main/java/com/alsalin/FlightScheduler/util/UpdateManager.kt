/*
 * Downloads an APK update into an app-specific "updates" folder as a Flow of DownloadState, starts
 * the system installer for it, and can empty that folder. downloadApk first probes the real size
 * and URL (a HEAD request, then a one-byte ranged GET). With a size known, it preallocates a .tmp
 * file. If the server answers 206 and the file exceeds 2 MiB, four ranged segments are fetched in
 * parallel into their own offsets of that file; otherwise the body streams through one request.
 * Every path adds to one AtomicLong byte counter for progress, and the temp file takes the final
 * name only after all bytes are written.
 */
package com.alsalin.FlightScheduler.util

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.alsalin.FlightScheduler.model.DownloadState
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

object UpdateManager {

    private const val TAG = "UpdateManager"

    // 分块线程数
    private const val THREAD_COUNT = 4

    // 专属共享 client，开启重定向自动跟随
    // Built on the first download, not when cleanUpdatesDir first touches this object at start.
    private val client by lazy {
        // The 15-second read timeout limits each wait for data, not the whole transfer, so large
        // files can take much longer overall.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * 全自动化下载方法：自动完成分块多线程探测，并无缝自动降级为普通单线程流式下载
     */
    fun downloadApk(context: Context, url: String, versionName: String): Flow<DownloadState> = flow {
        // Emitted before any disk or network work, so collectors see it even when an existing file
        // short-circuits straight to Success.
        emit(DownloadState.Downloading)

        val updateDir = context.getExternalFilesDir("updates") ?: context.filesDir
        if (!updateDir.exists()) updateDir.mkdirs()

        // The name depends only on versionName, so a file already present for that version is
        // reused without checking its size or content.
        val fullApkFile = File(updateDir, "FlightScheduler_v${versionName}.apk")
        val tempFile = File(updateDir, "FlightScheduler_v${versionName}.apk.tmp")

        if (fullApkFile.exists()) {
            emit(DownloadState.Success(fullApkFile))
            return@flow
        }

        try {
            // 1. 智能多级探测并锁定物理纯净链接与安全大小
            val (contentLength, safeTargetUrl) = getFinalContentLengthAndUrl(url)
            Log.d(TAG, "探测结果 - 物理链接: $safeTargetUrl, 文件大小: $contentLength 字节")

            // Segment coroutines add to this from IO threads while the polling loop below reads
            // it, hence the atomic type.
            val totalDownloaded = AtomicLong(0)

            if (contentLength > 0) {
                // 成功探测到准确大小，预先占位临时文件磁盘
                val raf = RandomAccessFile(tempFile, "rw")
                // Preallocating the full length lets each segment seek to its own offset and write
                // independently of the others.
                raf.setLength(contentLength)
                raf.close()

                // 2. 测试分块请求支持情况 (206 状态码判定)
                val supportsRange = checkRangeSupport(safeTargetUrl)

                // 2 * 1024 * 1024 is 2,097,152 bytes; files at or below that size take the
                // single-request path even when ranges work.
                if (supportsRange && contentLength > 2 * 1024 * 1024) {
                    Log.d(TAG, "服务器支持分块，正启动 4 个线程并发拉取...")
                    // Example: contentLength 10,000,003 gives chunkSize 2,500,000, so the segments
                    // cover 0–2,499,999, …, 5,000,000–7,499,999, and the last covers
                    // 7,500,000–10,000,002, absorbing the 3 leftover bytes.
                    val chunkSize = contentLength / THREAD_COUNT

                    // A failing segment fails this scope, and its exception surfaces here and
                    // reaches the catch below.
                    kotlinx.coroutines.coroutineScope {
                        val jobs = List(THREAD_COUNT) { i ->
                            val startPos = i * chunkSize
                            val endPos = if (i == THREAD_COUNT - 1) contentLength - 1 else (startPos + chunkSize - 1)

                            async(Dispatchers.IO) {
                                downloadSegment(safeTargetUrl, tempFile, startPos, endPos) { increment ->
                                    totalDownloaded.addAndGet(increment)
                                }
                            }
                        }

                        var lastProgress = 0
                        // Polls every 100 ms instead of emitting from the segments, because emit
                        // must run in the flow's own coroutine, not on the async workers.
                        while (jobs.any { !it.isCompleted }) {
                            val current = totalDownloaded.get()
                            // Example: 5,000,000 of 10,000,003 bytes gives 49. The cap at 99 keeps
                            // 100 back until the rename has succeeded.
                            val prog = ((current * 100) / contentLength).toInt().coerceAtMost(99)
                            if (prog > lastProgress) {
                                emit(DownloadState.Progress(prog))
                                lastProgress = prog
                            }
                            delay(100)
                        }
                        // Rethrows any exception a segment ended with, since the loop above only
                        // waits for completion and does not inspect results.
                        jobs.awaitAll()
                    }
                } else {
                    Log.d(TAG, "服务器不支持分块或文件较小，降级为普通单线程下载...")
                    // 里面会正常利用已知大小计算百分比更新 UI
                    downloadSingleThread(safeTargetUrl, tempFile, contentLength, totalDownloaded) { prog ->
                        emit(DownloadState.Progress(prog))
                    }
                }
            } else {
                // 🚨 终极兜底：如果 HEAD 和 Range 探测均未获得大小
                // 开启长度不定模式下载，绝不因为没拿到大小而阻断下载！
                Log.w(TAG, "⚠️ 无法通过任何手段探测到文件大小，采用流式无大小限制单线程安全下载...")
                // Passing 0 as the length makes downloadSingleThread report Progress(0) for every
                // buffer instead of computing a percentage.
                downloadSingleThread(safeTargetUrl, tempFile, 0, totalDownloaded) { prog ->
                    emit(DownloadState.Progress(prog))
                }
            }

            // The rename happens only after every byte is written, so a file with the final name
            // is always complete. Any failure falls through to the catch, which removes the temp
            // file.
            if (!tempFile.renameTo(fullApkFile)) {
                throw Exception("文件保存（重命名）失败")
            }

            emit(DownloadState.Progress(100))
            emit(DownloadState.Success(fullApkFile))

        } catch (e: Exception) {
            Log.e(TAG, "下载过程中出现异常", e)
            // Partial data is discarded, so the next attempt downloads from byte zero.
            if (tempFile.exists()) tempFile.delete()
            emit(DownloadState.Error(e.message ?: "网络下载未知异常"))
        }
    }.flowOn(Dispatchers.IO)

    /**
     * 多级探测文件大小与最终链接
     */
    private fun getFinalContentLengthAndUrl(url: String): Pair<Long, String> {
        // Updated when either probe sees a redirect with a Location, so the second probe and the
        // caller both use the redirected address.
        var currentUrl = url

        // 第一手：尝试 HEAD 轻量探测
        val headRequest = Request.Builder()
            .url(currentUrl)
            .addHeader("Accept-Encoding", "identity")
            .head()
            .build()

        try {
            // use is inline, so the return below exits the whole function while still closing the
            // response; return@use only leaves the block.
            client.newCall(headRequest).execute().use { response ->
                if (response.isRedirect) {
                    val location = response.header("Location")
                    if (!location.isNullOrBlank()) {
                        currentUrl = location
                        return@use
                    }
                }
                // Accept-Encoding: identity asks for an uncompressed representation, so
                // Content-Length matches the bytes that will be written.
                val len = response.header("Content-Length")?.toLongOrNull() ?: 0L
                if (len > 0) return Pair(len, currentUrl)
            }
        } catch (e: Exception) {
            Log.w(TAG, "HEAD 探测异常，准备尝试 Range 探测...", e)
        }

        // 第二手：如果 HEAD 失败，尝试发送真实 GET 请求，但只请求第 0 个字节
        val rangeRequest = Request.Builder()
            .url(currentUrl)
            .addHeader("Accept-Encoding", "identity")
            .addHeader("Range", "bytes=0-0")
            .build()

        try {
            client.newCall(rangeRequest).execute().use { response ->
                if (response.isRedirect) {
                    val location = response.header("Location")
                    if (!location.isNullOrBlank()) {
                        currentUrl = location
                        return@use
                    }
                }

                // 优先读 206 响应返回的头信息 "Content-Range: bytes 0-0/265898645" 或 "Content-Range: 0-0/1024"
                val rangeHeader = response.header("Content-Range")
                if (!rangeHeader.isNullOrBlank() && rangeHeader.contains("/")) {
                    // Example: "bytes 0-0/1000" yields "1000", giving 1000. A "*" total fails
                    // toLongOrNull and becomes 0.
                    val totalSizeStr = rangeHeader.substringAfter("/").trim()
                    val totalSize = totalSizeStr.toLongOrNull() ?: 0L
                    if (totalSize > 0) return Pair(totalSize, currentUrl)
                }

                // 如果响应头解析失败，通过 Body 大小获取（仅限忽略 Range 的完整响应；206 的 Body 只有 1 字节）
                val bodyLength = response.body?.contentLength() ?: 0L
                // A 200 reply means the server ignored the range and sent the whole file, so its
                // body length is the file size. A 206 body is only the single requested byte.
                if (bodyLength > 0 && response.code != 206) return Pair(bodyLength, currentUrl)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Range 探测亦失败", e)
        }

        // 全部兜底探测失败，返回 0（由调用方切换到“无大小限制的安全流式拉取”）
        return Pair(0L, currentUrl)
    }

    private fun checkRangeSupport(url: String): Boolean {
        return try {
            val request = Request.Builder()
                .url(url)
                .addHeader("Range", "bytes=0-0")
                .build()
            // Any exception, such as a network error, yields false, so the caller falls back to
            // one request.
            client.newCall(request).execute().use { it.code == 206 }
        } catch (e: Exception) {
            false
        }
    }

    private fun downloadSegment(
        url: String,
        tempFile: File,
        startBytes: Long,
        endBytes: Long,
        onProgress: (Long) -> Unit
    ) {
        val request = Request.Builder()
            .url(url)
            .addHeader("Range", "bytes=$startBytes-$endBytes")
            .build()

        val response = client.newCall(request).execute()
        // Anything but 206 is rejected, because a full-file 200 body written from startBytes would
        // run past this segment into its neighbours.
        if (response.code != 206) {
            response.close()
            throw Exception("分块传输请求异常，服务器响应: Code ${response.code}")
        }

        val body = response.body ?: throw Exception("分块响应体为空")
        val inputStream = body.byteStream()
        // Each segment opens its own RandomAccessFile, so file positions don't collide; the byte
        // ranges are disjoint.
        val raf = RandomAccessFile(tempFile, "rw").apply { seek(startBytes) }
        val buffer = ByteArray(8192)
        var read: Int

        try {
            while (inputStream.read(buffer).also { read = it } != -1) {
                raf.write(buffer, 0, read)
                // Called from IO worker threads, so the callback must tolerate concurrent calls.
                onProgress(read.toLong())
            }
        } finally {
            // Closed in finally so a failed read still releases the file handle and the
            // connection.
            raf.close()
            inputStream.close()
            response.close()
        }
    }

    /**
     * 普通单线程拉取流
     * 遇到没有 Content-Length 时安全处理，不引发除零错误与空指针崩溃
     */
    private suspend fun downloadSingleThread(
        url: String,
        tempFile: File,
        contentLength: Long,
        totalProgressBytes: AtomicLong,
        onProgress: suspend (Int) -> Unit
    ) {
        val request = Request.Builder()
            .url(url)
            .addHeader("Accept-Encoding", "identity") // 单线程也禁用 gzip 压缩
            .build()

        // isSuccessful accepts any 2xx code, so a 206 would also pass here.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("单线程下载失败，服务器返回: ${response.code}")

            val body = response.body ?: throw Exception("单线程响应体为空")
            body.byteStream().use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var lastProg = 0

                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        // FileOutputStream truncates the preallocated temp file, so its final
                        // length is just the bytes received.
                        outputStream.write(buffer, 0, bytesRead)
                        // Starts from whatever the shared counter already holds; both callers pass
                        // a fresh counter at 0.
                        val currentTotal = totalProgressBytes.addAndGet(bytesRead.toLong())

                        // 只有拿到总大小时才算准百分比，否则传 0 让进度条自动处于不确定状态
                        if (contentLength > 0) {
                            // Example: 3,000,000 of 12,000,000 bytes gives 25. Reporting only when
                            // the integer percent rises limits emissions to about one per percent.
                            val currentProg = ((currentTotal * 100) / contentLength).toInt()
                            if (currentProg > lastProg) {
                                lastProg = currentProg
                                onProgress(currentProg)
                            }
                        } else {
                            // 文件大小未知：每次读块回调传 0（或直接在外层控制），防止百分比除以 0 崩溃
                            onProgress(0)
                        }
                    }
                }
            }
        }
    }

    /**
     * 唤起安装界面
     */
    fun installApk(context: Context, file: File) {
        try {
            // NEW_TASK is required when the context isn't an Activity; GRANT_READ lets the
            // installer open the content URI.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The authority must match a FileProvider declared as packageName + ".fileprovider"
            // whose paths cover this file. Otherwise getUriForFile throws and the catch below only
            // logs it.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )!!
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "唤起安装失败", e)
        }
    }

    /**
     * 自动清理更新包目录下的所有文件
     */
    fun cleanUpdatesDir(context: Context) {
        try {
            // Only the external updates folder is cleaned. Subfolders are skipped, and delete
            // results are ignored.
            val updateDir = context.getExternalFilesDir("updates")
            if (updateDir?.exists() == true) {
                updateDir.listFiles()?.forEach { file ->
                    if (file.isFile) {
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "自动清理更新目录失败", e)
        }
    }
}
