/*
 * Runs HTTP downloads on the IO dispatcher, at most five at a time, and writes each one to a file.
 * addDownload puts a Download on the pending deque and starts startOrNext, which moves downloads
 * to the active deque and launches downloadFile for each while slots are free. downloadFile writes
 * the response to a temp file. Then finishedSuccessfully or finishedWithError frees the slot,
 * calls startOrNext again and tells the Download's listener on the main thread. The deques and
 * activeCount are shared across threads, and changes to activeCount take this object's lock.
 */
package app.map

import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.NoSuchElementException
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DownloadManager : CoroutineScope {

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val pendingQueue = ConcurrentLinkedDeque<Download>()
    private val activeQueue = ConcurrentLinkedDeque<Download>()
    /**
     * Holds URLs whose download failed for a path containing "map". No method of this object
     * removes entries, so such a URL stays refused for the life of the process.
     */
    private val queuedMapUrls = ConcurrentLinkedDeque<String>()
    private const val MAX_CONCURRENT = 5
    /**
     * Counts downloads from the moment startOrNext moves them to activeQueue until a finish
     * handler decrements it. startOrNext keeps it at or below MAX_CONCURRENT.
     */
    private var activeCount = 0
    private var isRunning = false
    private var isDisabled = false
    private var queueJob: Job? = null
    private var failedCount: Int = 0


    private var runCount = 0

    /**
     * Coroutines started with launch in this object inherit scope's context, so downloadFile runs
     * on Dispatchers.IO.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun isQueued(download: Download) : Boolean {
        // A Download counts as queued if an equal one is pending or active, or if its URL alone
        // matches a remembered failed map URL.
        return pendingQueue.contains(download) || activeQueue.contains(download) || queuedMapUrls.contains(download.url)
    }

    // Runs on the caller's thread and on the download threads: picking a download and counting the
    // active ones share one lock, so no download is started twice.
    @Synchronized
    private fun startOrNext() {
        if (!isRunning) {
            return
        }
        runCount++
        if (pendingQueue.size > 0 && activeCount < MAX_CONCURRENT) {
            try {
                // first throws NoSuchElementException if another thread empties the deque after
                // the size check. clearTileDownloads can do this because it does not take this
                // lock.
                val first = pendingQueue.first
                activeQueue.add(first)
                pendingQueue.remove(first)
                activeCount++
                launch {
                    downloadFile(first)
                }
                startOrNext()
            } catch (nseE: NoSuchElementException) {
                // Not supposed to happen... if it does, will be logged
                logError { "No such element exception - watch if happens often" }
            }
        }
    }

    /**
     *
     * @param download The file to download
     * @return Boolean: true if downloads are disabled or the download is already queued
     *
     * Runs under the lock of startOrNext, so an equal download added at the same time on another
     * thread finds this one queued, and the queue is started once.
     */
    @Synchronized
    fun addDownload(download: Download): Boolean {

        if (isDisabled) {
            return true
        }

        if (isQueued(download)) {
            return true
        }

        pendingQueue.addLast(download)
        if (!isRunning) {
            isRunning = true
            // The first add starts the queue in a coroutine, so the caller returns before any
            // download begins. Later adds run startOrNext on the caller's thread.
            queueJob = launch {
                try {
                    startOrNext()
                } catch (throwable: Throwable){
                    logError { "Exception in Corountine: ${throwable.message}"}
                }
            }

        } else {
            startOrNext()
        }
        return false
    }

    suspend fun downloadFile(download: Download) {
        if (!isRunning) {
            logError {"Is cancelled, do nothing"}
        } else {
            val url = URL(download.url)
            val con = url.openConnection() as HttpURLConnection
            var resCode = -1
            try {
                try {
                    resCode = con.responseCode
                } catch (unknownEx: UnknownHostException) {
                    // An unknown host frees the slot, starts the next download and tells the
                    // listener, but adds nothing to failedCount and does not remember the URL.
                    con.disconnect()
                    activeQueue.remove(download)
                    synchronized(this) { activeCount-- }
                    startOrNext()
                    withContext(Dispatchers.Main) {
                        download.downloadFinishedListener.onDownloadFailed(download)
                    }
                    return
                }

                // Any status other than 200, including redirects, is treated as a failure.
                if (resCode == 200) {
                    // The response goes to path plus ".temp" and is renamed only on success, so
                    // the final path never holds a partial file. Leftover temp and final files are
                    // deleted first.
                    val tempFile = File(download.path + ".temp")
                    tempFile.parentFile?.mkdirs()
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }

                    val finalFile = File(download.path)
                    if (finalFile.exists()) {
                        finalFile.delete()
                    }
                    // This is null when the header is absent, and that null is passed on to
                    // onDownloadProgress.
                    val length = con.headerFields["content-length"]?.get(0)?.toLong()
                    var progress = 0L
                    val fos = FileOutputStream(tempFile)
                    fos.use {

                        if (download.encrypted) {
                            // The encrypted branch reads the whole body into memory and writes the
                            // bytes in reverse order. It then overwrites bytes 1 to 3 with the
                            // ASCII letters P, N and G, and reports no progress.
                            var byteArray = con.inputStream.readBytes()
                            val size = byteArray.size
                            val outArray = ByteArray(size)
                            for (i in 0 until size) {
                                outArray[i] = byteArray[size-i-1] // Reverse
                            }
                            outArray[1] = "P".toByteArray()[0] // Rewrite header
                            outArray[2] = "N".toByteArray()[0]
                            outArray[3] = "G".toByteArray()[0]
                            it.write(outArray)
                        } else {
                            val buffer = ByteArray(8192)
                            var bytesRead: Int = con.inputStream.read(buffer)
                            while (bytesRead >= 0) {
                                it.write(buffer, 0, bytesRead)
                                progress += bytesRead.toLong()
                                // Progress is reported on the IO thread once per read of up to
                                // 8192 bytes, with the running byte total.
                                download.downloadFinishedListener.onDownloadProgress(length, progress)
                                bytesRead = con.inputStream.read(buffer)
                            }
                        }
                        finishedSuccessfully(download)
                    }
                } else {
                    logSilent { "Response Code: $resCode" }
                    finishedWithError(download)
                }
            } catch (e: Exception) {
                // Any exception, including failures while writing, deletes the temp file and goes
                // through the same failure path as a bad status code.
                File(download.path + ".temp").delete()
                logError { "Exception while downloading ${download.path}: ${e.message}" }
                e.printStackTrace()
                finishedWithError(download)
            } finally {
                con.disconnect()
            }
        }
    }

    fun clearTileDownloads() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API levels below N, removeIf is not available, so the whole pending queue is
                // cleared, including non-tile downloads. Downloads already active are left running
                // in both cases.
                pendingQueue.removeIf{ it.isTile }
            } else {
                pendingQueue.clear()
            }
        } catch (e: Exception) {

        }
    }

    suspend fun finishedSuccessfully(download: Download) {
        try {
            File(download.path + ".temp").renameTo(File(download.path))
        } catch (ex: Exception) {
            logError { "Exception in finished successfully, can not rename ${download.path}" }
        }
        activeQueue.remove(download)
        // This uses the same monitor as the @Synchronized methods. The decrement therefore cannot
        // interleave with startOrNext's check of activeCount.
        synchronized(this) { activeCount-- }
        startOrNext()
        withContext(Dispatchers.Main) {
            download.downloadFinishedListener.onDownloadFinished(download)
        }
    }

    suspend fun finishedWithError(download: Download) {
        // Only failures whose path contains "map" are remembered. Other failed downloads can be
        // added again.
        if (download.path.contains("map")) {
            queuedMapUrls.add(download.url)
        }
        synchronized(this) { failedCount++ }
        logSilentA { "Finished with error: ${download.url} NumberOfFailedDownloads: $failedCount" }
        activeQueue.remove(download)
        synchronized(this) { activeCount-- }
        startOrNext()
        withContext(Dispatchers.Main) {
            download.downloadFinishedListener.onDownloadFailed(download)
        }
    }

    class Download(
        val url: String,
        val path: String,
        val downloadFinishedListener: DownloadListener,
        val encrypted: Boolean = false,
        var mustBeCounted: Boolean = false,
        var isTile: Boolean = false
    ) {

        /**
         * Equality compares all six properties, including the listener. Two Downloads with the
         * same URL and path but different listeners are therefore not duplicates in the pending or
         * active deque.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Download) return false

            if (url != other.url) return false
            if (path != other.path) return false
            if (downloadFinishedListener != other.downloadFinishedListener) return false
            if (encrypted != other.encrypted) return false
            if (mustBeCounted != other.mustBeCounted) return false
            if (isTile != other.isTile) return false

            return true
        }

        /**
         * This combines the same six properties as equals with the factor 31, so equal Downloads
         * hash equally.
         */
        override fun hashCode(): Int {
            var result = url.hashCode()
            result = 31 * result + path.hashCode()
            result = 31 * result + downloadFinishedListener.hashCode()
            result = 31 * result + (if (encrypted) 1 else 0)
            result = 31 * result + (if (mustBeCounted) 1 else 0)
            result = 31 * result + (if (isTile) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Download(url=$url, path=$path, downloadFinishedListener=$downloadFinishedListener, encrypted=$encrypted, mustBeCounted=$mustBeCounted, isTile=$isTile)"
        }

    }

    /**
     * onDownloadProgress runs on the downloading thread, while onDownloadFinished and
     * onDownloadFailed run on Dispatchers.Main.
     */
    interface DownloadListener {
        fun onDownloadProgress(dataLength: Long?, progress: Long)
        fun onDownloadFinished(download: Download)
        fun onDownloadFailed(download: Download)
    }
}
