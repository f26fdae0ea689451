package com.fendabex.adiscope.core.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.fendabex.adiscope.core.device.Logger
import com.fendabex.adiscope.core.offerwall.adv.widget.RoundedImageView
import com.fendabex.adiscope.sdk.R
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
private const val BUFFER_SIZE = 8192
private const val CACHE_SIZE_ALIGNMENT = 64

private val semaphore = Semaphore(4)

/**
 * SupervisorJob keeps one failed load from cancelling the other loads.
 */
private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

fun getSemaphore(): Semaphore = semaphore

private val pendingLoads: ConcurrentHashMap<String, Deferred<Bitmap?>> =
    ConcurrentHashMap()

/**
 * URL에서 이미지를 다운로드합니다.
 * 네트워크 연결 + 타임아웃 + 크기 제한 + 디코딩 + 샘플링을 담당합니다.
 * HTTP 연결은 코루틴 Job 완료 시 정리됩니다.
 */
suspend fun download(url: String, width: Int, height: Int): Bitmap? {
    return fetchBitmap(url, width, height)
}

/**
 * 캐시 키로 이미지를 비동기로 로드합니다.
 * 캐시 확인 → 세마포어 획득 → 다운로드 → 캐시 저장 순서로 처리합니다.
 *
 * @param key 캐시 키
 * @param url 이미지 URL
 * @param width 대상 너비
 * @param height 대상 높이
 * @return 로드된 Bitmap, 실패 시 null
 */
suspend fun loadBitmap(key: String, url: String, width: Int, height: Int): Bitmap? {
    return loadOrAwait(key, url, width, height)
}

/**
 * 크기를 CACHE_SIZE_ALIGNMENT 배수의 값으로 맞춥니다.
 * 예: 500x500 → 512x512, 160x225 → 192x256
 *
 * @param size 원본 크기
 * @return 64 배수로 올림된 크기
 */
fun alignSize(size: Int): Int = roundUp64(size)

/**
 * RoundedImageView에 이미지를 로드합니다.
 * 1) Tag 설정 (View recycling 방지)
 * 2) 유효한 View 크기 확보 (width/height > 0)
 * 3) imageSize 계산 (배율 기반 + 최대 크기 제한)
 * 4) BitmapCache 조회 → HIT 즉시 표시, MISS 시 fallback 또는 placeholder 표시 후 비동기 로드
 * 5) 진행 중인 Job 자동 취소 (화면에서 보이지 않는 Job 정리)
 */
fun RoundedImageView.loadInto(url: String?, placeholderRes: Int, profile: ImageType) {
    if (url == null) {
        // Clearing the tag keeps a load still running for the view's previous url from replacing
        // the placeholder.
        setTag(R.id.nps_offerwall_image_request_tag, null)
        setImageResource(placeholderRes)
        return
    }

    val requestTag = "$url:${profile.name}"
    setTag(R.id.nps_offerwall_image_request_tag, requestTag)
    val parentView = parent as? View
    // A pending layout on the view or its parent can still change the size, so sizing waits for
    // the posted retry.
    val hasStableSize = width > 0 &&
            height > 0 &&
            !isLayoutRequested &&
            (parentView == null || !parentView.isLayoutRequested)

    if (hasStableSize) {
        applyImage(this, profile, requestTag, url, placeholderRes)
    } else {
        setImageResource(placeholderRes)
        post {
            retryApply(this, profile, requestTag, url, placeholderRes)
        }
    }
}

/**
 * post {} 람다용 래퍼 함수
 */
private fun retryApply(
    view: RoundedImageView,
    profile: ImageType,
    requestTag: String,
    url: String,
    placeholderRes: Int
) {
    applyImage(view, profile, requestTag, url, placeholderRes)
}

/**
 * 이미지를 적용합니다.
 * 캐시 조회 → HIT 즉시 표시 / MISS 시 로딩 + fallback 처리 + Job 관리를 한 번에 처리합니다.
 */
private fun applyImage(
    view: RoundedImageView,
    profile: ImageType,
    requestTag: String,
    url: String,
    placeholderRes: Int
) {
    val imageSize = computeSize(view.width, view.height, profile)
    // A zero size means nothing can be requested, so the view keeps its current image.
    if (imageSize.height <= 0 || imageSize.width <= 0) return

    // view가 그 사이 다른 요청에 쓰였으면 중단
    if (view.getTag(R.id.nps_offerwall_image_request_tag) != requestTag) return

    val cacheKey = BitmapCache.cacheKey(url, profile, imageSize.height, imageSize.width)

    // 캐시 조회: HIT → 즉시 표시
    val cachedBitmap = BitmapCache.get(cacheKey)
    if (cachedBitmap != null) {
        view.setImageBitmap(cachedBitmap)
        return
    }

    val fallbackBitmap = BitmapCache.getFallback(url)
    if (fallbackBitmap != null) {
        view.setImageBitmap(fallbackBitmap)
    } else {
        view.setImageResource(placeholderRes)
    }

    (view.getTag(R.id.nps_offerwall_image_job_tag) as? Job)?.cancel()
    val job = CoroutineScope(Dispatchers.IO).launch {
        val bitmap = loadBitmap(cacheKey, url, imageSize.width, imageSize.height)
        // 로딩 완료 후 main thread에서 UI 업데이트
        withContext(Dispatchers.Main) {
            // The view may have been rebound to another url or profile while loading, so the
            // result is applied only if the tag still matches.
            if (view.getTag(R.id.nps_offerwall_image_request_tag) == requestTag) {
                if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
                    view.setImageBitmap(bitmap)
                } else if (fallbackBitmap == null) {
                    view.setImageResource(placeholderRes)
                }
            }
        }
    }
    attachJobListener(view, job)
    // Job 완료 시 해당 Job이 아직 등록된 Job이면 Tag를 정리
    job.invokeOnCompletion {
        // Posted to the main thread. clearJob compares the job by identity, so a newer job stored
        // on this view is kept.
        view.post { clearJob(view, job) }
    }
    // The job tag is set before the posted clearJob can run, so even a job that finishes at once
    // still has its tag cleared.
    view.setTag(R.id.nps_offerwall_image_job_tag, job)
}

/**
 * Job이 완료되었을 때 등록된 Job이면 Tag를 정리합니다.
 */
private fun clearJob(view: RoundedImageView, job: Job) {
    if (view.getTag(R.id.nps_offerwall_image_job_tag) == job) {
        (view.getTag(R.id.nps_offerwall_image_attach_listener_tag) as? View.OnAttachStateChangeListener)
            ?.let(view::removeOnAttachStateChangeListener)
        view.setTag(R.id.nps_offerwall_image_attach_listener_tag, null)
        view.setTag(R.id.nps_offerwall_image_job_tag, null)
    }
}

/**
 * 캐시에 없으면 중복 요청을 막기 위해 pendingLoads에 등록 후 비동기 로드 후 결과를 반환합니다.
 * Double Check + putIfAbsent 패턴으로 동시 진입 시 중복 요청을 방지합니다.
 *
 * @param cacheKey 캐시 키
 * @param url 이미지 URL
 * @param width 대상 너비
 * @param height 대상 높이
 * @return 로드된 Bitmap, 실패 시 null
 */
private suspend fun loadOrAwait(
    cacheKey: String,
    url: String,
    width: Int,
    height: Int
): Bitmap? {
    // 1. 이미 캐시에 있는지 확인
    BitmapCache.get(cacheKey)?.let {
        return it
    }

    // 2. Deferred 생성 + 등록
    val deferred = startLoad(cacheKey, url, width, height)

    // 3. 결과 대기 (이미 완료되었으면 즉시 반환)
    return deferred.await()
}

private suspend fun fetchBitmap(url: String, reqWidth: Int, reqHeight: Int): Bitmap? {
    var connection: HttpURLConnection? = null
    var completionHandle: DisposableHandle? = null

    try {
        // 1) 네트워크 연결 생성
        connection = (withContext(Dispatchers.IO) {
            // A URL that is not HTTP(S) fails the cast, and the Exception catch returns null.
            URL(url).openConnection()
        } as HttpURLConnection).apply {
            doInput = true
            connectTimeout = 5_000
            readTimeout = 7_000
            connect()
        }

        // Disconnecting on cancellation is what interrupts a read that is blocked in the stream.
        // The handle is disposed in finally so it does not outlive this call.
        completionHandle = coroutineContext.job.invokeOnCompletion { cause ->
            if (cause is CancellationException) {
                connection?.disconnect()
            }
        }

        // 2) 응답 다운로드 (크기 제한)
        val data = connection.inputStream.use { input ->
            readLimited(input, MAX_IMAGE_BYTES)
        }
        // Checks for cancellation after each blocking step, so no decoding work is done for a
        // cancelled request.
        coroutineContext.ensureActive()

        // 3) 크기만 먼저 확인 후 샘플링 비율 계산 (메모리 최적화)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds this only fills outWidth and outHeight and returns null. If
        // decoding fails, they stay non-positive and the sample is 1.
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        coroutineContext.ensureActive()

        // 4) 실제 비트맵 디코딩 (샘플링 적용)
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, options)

        // 5) 최종 크기로 스케일 조정
        return decoded?.let { scaleBitmap(it, reqWidth, reqHeight) }
    } catch (e: CancellationException) {
        // Rethrown before the generic Exception catch; otherwise cancellation would turn into a
        // null result and the coroutine would go on.
        throw e
    } catch (e: OutOfMemoryError) {
        // An out-of-memory decode trims the bitmap cache and yields null instead of crashing.
        BitmapCache.trim()
        Logger.e("OutOfMemory while decoding image. cache trimmed. url=$url, e: ${e.localizedMessage}")
        return null
    } catch (e: Exception) {
        Logger.e("Failed to load image. url=$url, e: ${e.localizedMessage}")
        return null
    } finally {
        completionHandle?.dispose()
        connection?.disconnect()
    }
}

/**
 * 다운로드를 시작하고 pendingLoads에 등록합니다.
 * Double Check + putIfAbsent로 동시 진입을 방지합니다.
 */
private fun startLoad(
    cacheKey: String,
    url: String,
    width: Int,
    height: Int
): Deferred<Bitmap?> {
    // 등록 전 다시 확인 (race condition)
    pendingLoads[cacheKey]?.let {
        return it
    }

    val deferred = scope.async {
        // semaphore 획득: 모두 사용 중이면 차례가 될 때까지 대기
        semaphore.acquire()
        try {
            download(url, width, height)
                ?.also {
                    BitmapCache.put(cacheKey, it)
                }
        } finally {
            // semaphore 반환
            semaphore.release()
        }
    }

    // putIfAbsent: 이미 다른 코루틴이 등록했으면 그것을 사용하고, 새 Deferred는 취소
    val duplicate = pendingLoads.putIfAbsent(cacheKey, deferred)
    // The losing Deferred is cancelled so it stops downloading, and all callers share the
    // registered one.
    if (duplicate != null) {
        deferred.cancel()
        return duplicate
    }

    // 완료 시 pendingLoads에서 제거 (메모리 누수 방지)
    deferred.invokeOnCompletion {
        // The two-argument remove drops the entry only if it still maps to this Deferred, so a
        // newer load under the same key stays registered.
        pendingLoads.remove(cacheKey, deferred)
    }
    return deferred
}

/**
 * 기존 listener를 제거하고,
 * View가 detach될 때 OnAttachStateChangeListener로 Job을 취소합니다.
 */
private fun attachJobListener(view: RoundedImageView, job: Job) {
    (view.getTag(R.id.nps_offerwall_image_attach_listener_tag) as? View.OnAttachStateChangeListener)
        ?.let(view::removeOnAttachStateChangeListener)

    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            job.cancel()
            view.removeOnAttachStateChangeListener(this)
            view.setTag(R.id.nps_offerwall_image_attach_listener_tag, null)
            view.setTag(R.id.nps_offerwall_image_job_tag, null)
        }
    }
    view.addOnAttachStateChangeListener(listener)
    view.setTag(R.id.nps_offerwall_image_attach_listener_tag, listener)
}

private fun computeSize(width: Int, height: Int, type: ImageType): ImageSize {
    // For example, with scale 1.5 and maxSize 400, a 300 px view gives 450, capped to 400.
    val w = (width * type.scale).roundToInt().coerceAtMost(type.maxSize)
    val h = (height * type.scale).roundToInt().coerceAtMost(type.maxSize)
    return ImageSize(w, h)
}

// ─────────────────────────────────────────────────────────────
// 내부 유틸리티
// ─────────────────────────────────────────────────────────────

/**
 * 스트림을 읽으면서 최대 바이트 수를 초과하면 예외를 발생시킵니다.
 * 메모리 초과를 방지하기 위한 크기 제한 기능입니다.
 *
 * @param stream 읽기할 입력 스트림
 * @param limit  최대 허용 바이트 수
 * @return 읽은 바이트 배열
 * @throws IOException 제한 초과 시
 */
private fun readLimited(stream: InputStream, limit: Int): ByteArray {
    val buffer = ByteArray(BUFFER_SIZE)
    val output = ByteArrayOutputStream()
    var total = 0
    while (true) {
        val read = stream.read(buffer)
        if (read == -1) break
        total += read
        // The limit is checked before writing, so the buffer never holds more than 10 MiB. An
        // empty stream returns an empty array.
        if (total > limit) throw IOException("Image is too large. limit=${limit / 1024}KB")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}

private fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
    if (width <= 0 || height <= 0) return bitmap
    // The scale is capped at 1, so images are only ever shrunk, keeping their aspect ratio. For
    // 1000x500 to 300x300 it is min(0.3, 0.6) = 0.3, giving 300x150.
    val scale =
        min(width.toFloat() / bitmap.width, min(height.toFloat() / bitmap.height, 1f))
    if (scale >= 1f) return bitmap
    val scaled = Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).roundToInt().coerceAtLeast(1),
        (bitmap.height * scale).roundToInt().coerceAtLeast(1),
        true
    )
    // createScaledBitmap can return the same instance, so the source is recycled only when a new
    // bitmap was made.
    if (scaled != bitmap) bitmap.recycle()
    return scaled
}

/**
 * 원하는 크기에 맞춰 샘플링 비율을 계산합니다.
 * BitmapFactory.Options의 inSampleSize 값을 계산합니다.
 * 예: 원본이 2000x2000이고 대상이 500x500이면 inSampleSize = 4
 *
 * @param options BitmapFactory 옵션 (원본 크기 포함)
 * @param width   대상 너비
 * @param height  대상 높이
 * @return 샘플 크기
 */
private fun calculateSampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
    val outH = options.outHeight
    val outW = options.outWidth
    var sample = 1
    if (outH > 0 && outW > 0 && width > 0 && height > 0) {
        val ratio = max(outW.toFloat() / width, outH.toFloat() / height)
        // Doubles the sample only while the next power of two still fits in the ratio, so the
        // decoded image is never smaller than the target. For 2000x2000 to 500x500 the ratio is 4,
        // giving 4; for 2000 to 300 the ratio is 6.67, giving 4 (500 px), and scaleBitmap then
        // shrinks it to 300.
        while (sample * 2 <= ratio) sample *= 2
    }
    return sample
}

/**
 * 크기를 CACHE_SIZE_ALIGNMENT(64)의 배수로 올림합니다. 0 이하이면 0을 반환합니다.
 * 예: 500x500 → 512x512, 160x225 → 192x256
 *
 * @param size 원본 크기
 * @return 64 배수로 올림된 크기
 */
private fun roundUp64(size: Int): Int {
    if (size <= 0) return 0
    // For example, 225 becomes (225 + 63) / 64 = 4, times 64 = 256.
    return ((size + CACHE_SIZE_ALIGNMENT - 1) / CACHE_SIZE_ALIGNMENT) *
            CACHE_SIZE_ALIGNMENT
}

/** The loader under the object form its callers use. */
object ImageLoader {
    fun loadInto(view: RoundedImageView, url: String?, placeholderRes: Int, type: ImageType) =
        view.loadInto(url, placeholderRes, type)
}
