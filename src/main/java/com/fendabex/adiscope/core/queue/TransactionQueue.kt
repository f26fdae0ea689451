/*
 * Stores reward events in a file-backed queue under the app cache directory and sends them later
 * from a periodic check. initialize opens the file and starts a main-looper runnable that runs
 * checkSchedule every retryDelay milliseconds. When nextFlushTime has passed, checkSchedule
 * launches sendQueuedItems on the IO scope. queueEvent writes through addItem on IO and then pulls
 * nextFlushTime back to now. The mutex guards the queue and removedFromHead, while flushing and
 * nextFlushTime are written on the main dispatcher. Nothing is queued or sent until initialize
 * succeeds.
 */
package com.fendabex.adiscope.core.queue

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import com.fendabex.adiscope.core.device.Logger
import com.fendabex.adiscope.core.filequeue.FileQueue
import com.fendabex.adiscope.core.filequeue.ObjectQueue
import com.fendabex.adiscope.core.filequeue.TransactionDataConverter
import com.fendabex.adiscope.core.model.request.TransactionData
import com.fendabex.adiscope.core.session.AdiscopeSession
import com.fendabex.adiscope.maltese.NativeLib
import com.fendabex.adiscope.util.Nson
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The IO scope uses a SupervisorJob, so one failed launch does not cancel the others; the
 * dispatcher is the main thread, which is also where checkRunnable touches flushing and
 * nextFlushTime.
 */
class TransactionQueue private constructor(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main
) {

    /**
     * The holder object is initialised on the first getInstance call, and JVM class initialisation
     * creates it only once.
     */
    private object InstanceHolder {
        val instance: TransactionQueue = TransactionQueue()
    }

    companion object {
        @JvmStatic
        fun getInstance(): TransactionQueue {
            return InstanceHolder.instance
        }
    }

    /**
     * The path is kept so that resetQueue can delete and recreate the same file.
     */
    private var queuePath: String? = null
    private var queue: ObjectQueue<TransactionData>? = null
    /**
     * This stays 0 until initialize sets it to 30000, the gap in milliseconds between two schedule
     * checks.
     */
    private var retryDelay = 0
    private var handler: Handler? = null
    private var checkRunnable: Runnable? = null
    /**
     * This is true while a flush coroutine runs; queueEvent reads it so that it does not pull
     * nextFlushTime forward during a send.
     */
    private var flushing = false
    // Head items addItem dropped since the last snapshot; they are not removed again after a send.
    private var removedFromHead = 0

    /* 10 seconds */
    private var nextFlushTime = System.currentTimeMillis() + 10000L

    /**
     * The mutex serialises addItem against the snapshot and the removal in sendQueuedItems, so
     * head drops and batch removal never overlap.
     */
    private val mutex = Mutex()


    /**
     * Returns false if the queue is already open or the file cannot be built; in either case no
     * handler or check loop is created.
     */
    fun initialize(context: Context): Boolean {
        if (queue != null) {
            Logger.w("already initialized")
            return false
        }

        val queueFile = File(context.cacheDir, "transaction.queue")
        queuePath = queueFile.path

        if (openQueueFile(queueFile).not()) {
            Logger.w("transaction queue not initialized")
            return false
        }
        retryDelay = 30000

        // Because the handler uses the main looper, every checkSchedule call runs on the main
        // thread.
        handler = Handler(context.mainLooper)
        checkRunnable = Runnable {
            try {
                checkSchedule()
            } catch (e: Throwable) {
                Logger.e("failed to checkSchedule", e)
            } finally {
                // The finally block re-posts even after a throw, so the check keeps repeating
                // every retryDelay, for example every 30000 ms.
                handler!!.postDelayed(checkRunnable!!, retryDelay.toLong())
            }
        }
        // The first check runs at once, on the calling thread, rather than after a delay.
        runCheckTask()
        return true
    }

    /**
     * Closes, deletes and reopens the file as an empty queue, so every pending item is lost. If
     * close or delete fails it returns false and the closed queue stays assigned.
     */
    private fun resetQueue(): Boolean {
        try {
            queue!!.close()
        } catch (e: Exception) {
            Logger.e("can't close transaction queue", e)
            return false
        }
        val queueFile = File(queuePath!!)
        if (queueFile.exists()) {
            val isDeleted = queueFile.delete()
            if (isDeleted.not()) {
                Logger.w("failed to delete queue file: $queuePath")
                return false
            }
        } else {
            Logger.w("queue file not exists: $queuePath")
        }
        return openQueueFile(queueFile)
    }

    fun queueEvent(event: String, bundle: Bundle) {
        if (TextUtils.isEmpty(event)) {
            Logger.w("event argument is empty")
            return
        }

        val timeMillis = System.currentTimeMillis()
        // The timestamp is taken when queueEvent is called, not when the item is written to the
        // file.
        val trans = TransactionData(timeMillis, event, Nson.getJsonFromBundle(bundle))

        Logger.d("queueing the item to transaction queue: $trans")

        // The file write happens on IO; only the flag check and the time update switch to the main
        // dispatcher.
        scope.launch {
            val success = addItem(trans)
            withContext(dispatcher) {
                if (success && flushing.not()) {
                    // let the next check flush the queue unless a flush is already running
                    nextFlushTime = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * Adds the item, dropping items at the queue head while the queue is full.
     */
    private suspend fun addItem(trans: TransactionData): Boolean {
        // The lock is held across the trim and the add, so a snapshot never sees a half-trimmed
        // queue.
        mutex.withLock {
            if (queue == null) {
                Logger.w("queue is not initialized. call initialize() first")
                return false
            }

            // Trimming stops below 100, so the queue holds at most 100 after the add; for example,
            // 100 items become 99 and then 100 again.
            while (queue!!.size() >= 100) {
                try {
                    // remove the head to make room
                    Logger.i("transaction queue max size reached, removing the item at queue head")
                    queue!!.remove()
                    // This count tells sendQueuedItems how many snapshotted head entries are
                    // already gone.
                    removedFromHead++
                } catch (e: Exception) {
                    Logger.e("failed to remove transaction queue item from head", e)
                    // After a failed removal the queue is rebuilt empty; if rebuilding fails it
                    // becomes null and later addItem calls return false.
                    if (resetQueue().not()) {
                        Logger.w("trying to recreate transaction queue failed")
                        queue = null
                    }
                    return false
                }
            }

            try {
                queue!!.add(trans)
            } catch (e: Exception) {
                Logger.e("failed to add queue item: $trans", e)
                if (resetQueue().not()) {
                    Logger.w("trying to recreate transaction queue failed")
                    queue = null
                }
                return false
            }

            Logger.d("current transaction queue size: ${queue!!.size()}")
        }

        return true
    }

    /**
     * Only the FileQueue build is guarded; ObjectQueue.create wraps the file with a converter for
     * TransactionData.
     */
    private fun openQueueFile(queueFile: File): Boolean {
        val queueFileObj: FileQueue
        try {
            queueFileObj = FileQueue.Builder(queueFile).build()
        } catch (e: Exception) {
            Logger.e("failed to build queue file", e)
            return false
        }
        queue = ObjectQueue.create(queueFileObj, TransactionDataConverter(TransactionData::class.java))
        return true
    }


    /**
     * An empty or missing queue returns before nextFlushTime is read, so the flush time stays
     * unchanged until an item exists.
     */
    private fun checkSchedule() {
        if (queue == null || queue!!.isEmpty) {
            return
        }

        val now = System.currentTimeMillis()
        // The comparison is strict, so after queueEvent sets nextFlushTime to now, the flush
        // happens on a later check, up to 30 s away.
        if (now > nextFlushTime) {
            scope.launch {
                withContext(dispatcher) {
                    flushing = true
                }
                sendQueuedItems()
                withContext(dispatcher) {
                    flushing = false
                }
            }
            // The next flush waits 180000 ms, for example T becomes T+180000, unless a new event
            // pulls it forward.
            nextFlushTime = now + 180000L
        }
    }

    private fun runCheckTask() {
        checkRunnable!!.run()
    }

    /**
     * Runs on IO and locks only for the snapshot and the removal, so network calls do not block
     * addItem.
     */
    private suspend fun sendQueuedItems() {
        if (queue == null || queue!!.isEmpty) {
            // nothing to send
            Logger.d("queue is not initialized")
            return
        }

        val items: List<TransactionData>
        // Items whose send failed for now; they are queued again after the batch is removed.
        val failed = ArrayList<TransactionData>()

        mutex.withLock {
            // The snapshot copies every entry, and resetting the counter here starts counting the
            // head drops made during this send.
            items = queue?.toList() ?: return
            removedFromHead = 0
        }

        // Items are sent one at a time in queue order, and each send waits for its result before
        // the next starts.
        for (trans in items) {
            when (trans.event) {
                "requestVideoReward" -> {
                    //비디오 보상 요청
                    try {
                        val nativeLib = NativeLib()

                        val unitId = trans.getSafeString("unitId")
                        val network = trans.getSafeString("network")
                        val instanceName = trans.getSafeString("instanceName")
                        val videoToken = trans.getSafeString("videoToken")
                        val userId = trans.getSafeString("userId")
                        val ui = trans.getSafeString("ui")
                        // Session values are read at send time, not at queue time; a null value
                        // becomes an empty string.
                        val referrer = AdiscopeSession.getInstance().sessionTime ?: ""
                        val authoKey = AdiscopeSession.getInstance().authorization ?: ""
                        val ms = trans.getSafeString("ms")
                        val nativeFlag = true
                        val reportable = trans.getSafeInt("f")

                        // The coroutine suspends until a callback fires, and isCompleted makes
                        // sure the continuation is resumed only once.
                        val result = suspendCancellableCoroutine<Boolean> { continuation ->

                            var isCompleted = false

                            nativeLib.a000000(
                                unitId, network, instanceName, videoToken, userId,
                                ui, referrer, authoKey, ms, nativeFlag, reportable,
                                object : NativeLib.RewardCallback {
                                    override fun onFailure(status: Int, errorMessage: String) {
                                        if (!isCompleted) {
                                            isCompleted = true
                                            // Status -1 or any 2xx to 4xx (taken or refused by
                                            // the server) resumes with true, any other status
                                            // with false, which keeps the item for a later flush;
                                            // e.g. 500 gives false, 400 and 200 give true.
                                            if (status != -1 && (status < 200 || status > 499)) {
                                                Logger.d("onFailure native retry clientSideReward (server or network error) => $status:$errorMessage")
                                                continuation.resume(false)
                                            } else {
                                                Logger.d("onFailure native retry clientSideReward => $status:$errorMessage")
                                                continuation.resume(true)
                                            }
                                        }
                                    }

                                    override fun onSuccess() {
                                        if (!isCompleted) {
                                            isCompleted = true
                                            Logger.d("send native retry clientSideReward succeeded")
                                            continuation.resume(true)
                                        }
                                    }
                                }
                            )
                        }
                        if (!result) {
                            failed.add(trans)
                        }
                    } catch (e: Exception) {
                        // a retry that threw is kept for a later flush
                        Logger.e("failed to send native retry clientSideReward", e)
                        failed.add(trans)
                    }
                }

                "requestRewardedInterstitialReward" -> {
                    val executor = AdiscopeSession.createService().postRequestRewardedInterstitialReward(
                        trans.getSafeString("unitId"), trans.getSafeString("network"),
                        trans.getSafeString("instanceName"), trans.getSafeString("videoToken"),
                        trans.getSafeString("userId")
                    )

                    try {
                        // execute is a blocking call, which is why sendQueuedItems runs on the IO
                        // scope.
                        val response = executor.execute()
                        // A 2xx or 4xx response is not kept, so it leaves the queue with the
                        // batch.
                        if (response.isSuccessful) {
                            Logger.d("response success: code: ${response.code()}, body: ${response.body()}")
                        } else {
                            Logger.w("response failure: code: ${response.code()}")
                            // A server error keeps the item for a later flush, as for a video reward.
                            if (response.code() > 499) {
                                failed.add(trans)
                            }
                        }

                    } catch (e: Exception) {
                        // A timeout or network error keeps the item for a later flush; any other
                        // failure is only printed and the item is removed with the batch.
                        if (e is SocketTimeoutException || e is UnknownHostException ||
                            e is SocketException || e is IOException
                        ) {
                            e.printStackTrace()
                            failed.add(trans)
                        } else {
                            e.printStackTrace()
                        }
                    }
                }

                else -> {
                    // An unknown event is not kept and is removed with the batch.
                    Logger.w("event is not valid from transaction data: $trans")
                }
            }
        }

        mutex.withLock {
            // For example, with 10 items in the snapshot and 3 dropped by addItem during the send,
            // 7 are removed; a negative result is clamped to 0.
            try {
                // Removes the snapshotted entries still at the head, whatever each send's outcome;
                // those addItem dropped meanwhile are gone already, and items appended during the
                // send stay queued.
                queue!!.remove((items.size - removedFromHead).coerceAtLeast(0))
                Logger.d("succeed to remove entries ${items.size}. queue.size: ${queue!!.size()}")
            } catch (e: Exception) {
                // If the removal fails, the snapshotted entries stay queued and the failed items
                // are still appended below.
                Logger.w("failed to remove entries $e")
            }
        }
        // Failed items go to the tail, so their order changes; addItem may trim the head when the
        // queue is full, and its result is ignored.
        for (trans in failed) {
            addItem(trans)
        }
    }
}
