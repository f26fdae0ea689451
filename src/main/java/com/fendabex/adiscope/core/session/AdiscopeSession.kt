/*
 * Keeps one shared session with the ad server: it signs the media credentials and device token,
 * exchanges them for a bearer key, and sets up a single NRest client whose default headers and
 * connection interceptor every request uses. initialize or retryInit calls initSession, which runs
 * on the IO scope, reads device data on the main dispatcher, makes the sessionInit call and copies
 * the response flags into the public properties. Requests go through execute. While an init runs,
 * or before any key exists, they wait in pendingTasks, and endInit drains that queue on the main
 * dispatcher after notifying the listener. A 401 answer starts a fresh init before the caller sees
 * the result.
 */
package com.fendabex.adiscope.core.session

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import com.fendabex.adiscope.core.Adiscope
import com.fendabex.adiscope.core.CoreManager
import com.fendabex.adiscope.core.NetworkVersionUtil
import com.fendabex.adiscope.core.device.AdCheck
import com.fendabex.adiscope.core.device.DeviceTokenUtil
import com.fendabex.adiscope.core.device.ExceptionReporter
import com.fendabex.adiscope.core.device.Logger
import com.fendabex.adiscope.core.device.SignatureUtil
import com.fendabex.adiscope.core.device.WebViewVersionUtil
import com.fendabex.adiscope.core.event.EventTracker
import com.fendabex.adiscope.core.model.SessionInit
import com.fendabex.adiscope.core.network.AdiscopeService
import com.fendabex.adiscope.core.util.DevUtils
import com.fendabex.adiscope.listener.AdiscopeInitializeListener
import com.fendabex.adiscope.util.Utils
import com.fendabex.adiscope.util.nrest.Callback
import com.fendabex.adiscope.util.nrest.Executor
import com.fendabex.adiscope.util.nrest.NRest
import com.fendabex.adiscope.util.nrest.Response
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scope runs each init on IO, and its SupervisorJob keeps one failed launch from cancelling
 * the others. Both the scope and the main dispatcher can be passed in.
 */
class AdiscopeSession(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
) {
    /**
     * The single HTTP client for this session. configureRest sets it up once in init, and later
     * steps only change its base URL and default headers.
     */
    private val rest = NRest()
    /**
     * Assigned by configureRest during construction, so it is set before createService can return
     * it.
     */
    private lateinit var service: AdiscopeService

    /**
     * Holds "Bearer " plus the session key once an init succeeds. applyHeaders reads it on each
     * connection, and execute treats an empty value as having no session.
     */
    var authorization: String? = null
        private set
    var sessionTime: String? = null
        private set
    var signature: String? = null
        private set
    var isInitialized: Boolean = false
        private set
    var isUseOfferwallV2: Boolean = false
        private set
    var isUseVideo: Boolean = false
        private set
    var isFamilyPolicyRequired: Boolean = false
        private set
    private var useRi: Boolean = false
    /**
     * True from the moment initSession is called until endInit runs on the main dispatcher;
     * execute queues requests while it is set.
     */
    private var initializing: Boolean = false

    private var executor: Executor<SessionInit>? = null

    /**
     * Requests waiting for a session. Each entry calls executeAsync on its executor, and endInit
     * runs and removes them.
     */
    private val pendingTasks = ConcurrentLinkedQueue<Runnable>()

    /**
     * Kept from the last initialize so that retryInit and the 401 re-init can start a new session
     * with the same credentials.
     */
    private var mediaId = ""
    private var subDomain = ""
    var mediaSecret: String = ""
        private set
    /**
     * The adid that went into the most recent signature.
     */
    private var adid: String = ""

    var resultCode: Int = 0

    /**
     * JvmName gives Java callers hasResultCode(). A resultCode of 0 counts as none, and each
     * successful init replaces it.
     */
    val hasResultCode: Boolean
        @JvmName("hasResultCode") get() = resultCode != 0
    var reqMinMemory: Int = 0

    init {
        configureRest(rest, ConnectionMode.ADISCOPE)
    }

    /**
     * Compares against the production address only, so after createService swaps in a sub-domain,
     * or in dev mode, this reads false.
     */
    val isDefaultServer: Boolean
        get() = rest.getBaseUrl() == "https://edge.adnet.example"

    val baseUrl: String
        get() = rest.getBaseUrl()

    /**
     * No other SDK serves this media's ads (see DelegateAds).
     */
    fun isDelegated(): Boolean = false

    /**
     * Returns false when there is no app context or no stored credentials. True only means an init
     * was started in the background, not that it succeeded, and no listener is told.
     */
    fun retryInit(): Boolean {
        if (CoreManager.getInstance().getAppContext() == null) return false
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(mediaSecret)) return false
        initSession(CoreManager.getInstance().getAppContext(), mediaId, mediaSecret, null)
        return true
    }

    /**
     * Stores the credentials first so later re-inits reuse them. getApplicationInfo throws
     * NameNotFoundException to the caller if the package is not found, and then no init starts.
     */
    fun initialize(context: Context, mediaId: String, mediaSecret: String, listener: AdiscopeInitializeListener?) {
        this.mediaId = mediaId
        this.mediaSecret = mediaSecret
        // Read from the manifest each time: session init stores the udid in CoreManager's sub-domain.
        subDomain = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("adiscope_sub_domain") ?: ""
        initSession(context, mediaId, mediaSecret, listener)
    }

    /**
     * Replaces the userId default header, so every later request from this client carries the
     * encoded id for the given unit.
     */
    fun updateUserId(unitId: String) {
        val userId = CoreManager.getInstance().getEncodedFullUserId(unitId)
        setUserIdHeader(userId)
    }

    private fun setUserIdHeader(userId: String) {
        rest.addDefaultHeader("userId", userId)
    }

    /**
     * Has no effect in dev-server mode. createService sets the base URL again on every call, so
     * this choice lasts only until the next init or service lookup.
     */
    fun setCdnBaseUrl(use: Boolean) {
        if (!DevUtils.checkDevServerModeSetting()) {
            if (use) {
                rest.setBaseUrl("https://edge-cf.adnet.example")
            } else {
                rest.setBaseUrl("https://edge.adnet.example")
            }
        }
    }

    /**
     * Returns true and stores the current SDK version when the stored one differs, so a second
     * call with the same version returns false. initSession uses this to add version fields to the
     * success event.
     */
    fun checkVersionChanged(context: Context): Boolean {
        val oldVersion = Utils.loadString(context, "checkAdiscopeVersion")
        val newVersion = Adiscope.getSDKVersion()
        if (oldVersion != newVersion) {
            Utils.saveStringAsync(context, "checkAdiscopeVersion", newVersion)
            return true
        }
        return false
    }

    fun setOfferwallGuid(offerwallGuid: String) {
        rest.addDefaultHeader("offerwallGuid", offerwallGuid)
    }

    fun setAdidHeader(adid: String) {
        rest.addDefaultHeader("adid", adid)
    }

    fun getAllNetworkVersion(context: Context): String {
        return NetworkVersionUtil.getAllNetworkVersion(context)
    }

    /**
     * Body converter for NRest: decodes the response JSON into the requested class with the shared
     * Nson instance.
     */
    private fun fromJson(type: Class<*>, json: String): Any? {
        return Utils.getNson().fromJson(json, type)
    }

    /**
     * NRest calls this for each connection, so the Authorization header carries the session key as
     * it is at send time, including for requests queued before the key existed. The user-agent is
     * added only while a main activity is known.
     */
    private fun applyHeaders(connection: HttpURLConnection) {
        if (!TextUtils.isEmpty(authorization)) {
            connection.setRequestProperty("Authorization", authorization)
        }
        if (CoreManager.getInstance().getMainActivity() != null) {
            val ua = Utils.getUserAgent(CoreManager.getInstance().getMainActivity())
            connection.setRequestProperty("user-agent", Utils.getNson().toJson(ua))
        }
    }

    /**
     * Picks the base URL by dev mode, adds the form-encoded content type, and installs the JSON
     * converter and header interceptor, then builds the service from this client. Other modes skip
     * the URL and service steps.
     */
    private fun configureRest(rest: NRest, mode: ConnectionMode) {
        rest.setShowDebugLog(true)

        when (mode) {
            ConnectionMode.ADISCOPE -> {
                if (DevUtils.checkDevServerModeSetting()) {
                    rest.setBaseUrl("https://edge-dev.adnet.example")
                } else {
                    rest.setBaseUrl("https://edge.adnet.example")
                }
            }
            else -> {}
        }

        rest.addDefaultHeader("Content-Type", "application/x-www-form-urlencoded")
        rest.setBodyConverter { type, json -> fromJson(type, json) }
        rest.setConnectionInterceptor { connection -> applyHeaders(connection) }

        when (mode) {
            ConnectionMode.ADISCOPE -> service = rest.create(AdiscopeService::class.java)
            else -> {}
        }
    }

    /**
     * The manifest's sub-domain takes the place of "edge" in the server's host; a full address
     * ("scheme://host[:port]") replaces the base URL.
     */
    private fun serverUrl(url: String): String = when {
        subDomain.isEmpty() -> url
        subDomain.contains("://") -> subDomain
        else -> url.replace("//edge", "//$subDomain")
    }

    /**
     * Both helpers run a queued request with the caller's own callback rather than the
     * 401-handling wrapper built in execute, so a 401 on a request that waited for init goes
     * straight to the caller.
     */
    private fun <T> executeCallbackNow(executor: Executor<T>, callback: Callback<T>) {
        executor.executeAsync(callback)
    }

    private fun <T> executeCallback(executor: Executor<T>, callback: Callback<T>) {
        executor.executeAsync(callback)
    }

    /**
     * There are three paths. During an init the request waits in the queue. With no session key it
     * is queued and an init is started. Otherwise it runs now through the wrapper. Queued requests
     * still run if the init fails, and then they go out without an Authorization header.
     */
    fun <T> execute(executor: Executor<T>, callback: Callback<T>) {
        val wrappedCallback = object : Callback<T> {
            override fun onResponse(executor: Executor<T>, response: Response<T>) {
                if (response.code() == 401) {
                    // If starting the re-init throws, the empty catch falls through and the 401
                    // response is passed on unchanged.
                    try {
                        val context = CoreManager.getInstance().getAppContext()
                        initSession(context, mediaId, mediaSecret, object : AdiscopeInitializeListener {
                            override fun onInitialized(success: Boolean) {
                                executeCallbackIfReady(executor, callback, success, response)
                            }
                        })
                        return
                    } catch (e: Exception) {
                    }
                }
                // A 401 that started a re-init reaches the caller once that init ends: the request
                // is run again on the new session, or this response is handed over if it failed.
                callback.onResponse(executor, response)
            }

            override fun onFailure(executor: Executor<T>, t: Throwable) {
                callback.onFailure(executor, t)
            }

            // On success the same executor runs again with the caller's plain callback, so a
            // second 401 is not retried.
            private fun executeCallbackIfReady(executor: Executor<T>, callback: Callback<T>, success: Boolean, response: Response<T>) {
                if (success) {
                    executor.executeAsync(callback)
                } else {
                    callback.onResponse(executor, response)
                }
            }

        }

        if (initializing) {
            pendingTasks.add(Runnable { executeCallbackNow(executor, callback) })
            return
        }

        // The task is queued before initSession is called, so that init's endInit runs it. If
        // getAppContext or initSession throws, the task stays queued until some later init ends.
        if (TextUtils.isEmpty(authorization)) {
            pendingTasks.add(Runnable { executeCallback(executor, callback) })
            try {
                val context = CoreManager.getInstance().getAppContext()
                initSession(context, mediaId, mediaSecret, null)
            } catch (e: Exception) {
            }
            return
        }

        executor.executeAsync(wrappedCallback)
    }

    private fun initSession(context: Context, mediaId: String, mediaSecret: String, listener: AdiscopeInitializeListener?) {
        // Set before the coroutine starts, so an execute call made right after this is already
        // queued.
        initializing = true
        var success = false

        scope.launch {
            // context 가용성 확인 + udid/packageName 수집
            var udid = ""
            var packageName = ""
            // These values are read on the main dispatcher. If either read throws, it stays empty
            // and the init ends as failed.
            withContext(mainDispatcher) {
                try {
                    udid = DeviceTokenUtil.getDeviceToken(context)
                    packageName = context.getPackageName()
                } catch (e: Exception) {
                    val stackTrace = StringWriter()
                    e.printStackTrace(PrintWriter(stackTrace))
                    Logger.w("context is null\n$stackTrace")
                    ExceptionReporter.create(Thread.getDefaultUncaughtExceptionHandler())
                        .report(Thread.currentThread(), e)
                }
            }

            if (TextUtils.isEmpty(udid) || TextUtils.isEmpty(packageName)) {
                endInit(listener, false)
                return@launch
            }

            // In dev-server init mode, a configured package name replaces the real one in the
            // sessionInit request.
            if (DevUtils.checkDevServerInitSetting(context)) {
                val pkgName = DevUtils.getPackageName()
                if (!TextUtils.isEmpty(pkgName)) {
                    packageName = pkgName!!
                }
            }

            val adid = "00000000-0000-0000-0000-000000000000"
            if (TextUtils.isEmpty(adid)) {
                Logger.w("google adid is empty")
            }

            // Default headers set here go on every later request from this client, including the
            // sessionInit call below.
            rest.addDefaultHeader("mediaId", mediaId)
            rest.addDefaultHeader("udid", udid)
            rest.addDefaultHeader("adid", "00000000-0000-0000-0000-000000000000")

            CoreManager.getInstance().setSubDomain(udid)
            CoreManager.getInstance().setGaid(adid)
            setUserIdHeader(CoreManager.getInstance().getEncodedFullUserId(""))

            // The pattern gives 14 digits from year to seconds in the device's default time zone.
            // The same string is both signed and sent as sessionTime.
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
            sessionTime = dateFormat.format(Date())

            // The signed text is mediaId, udid, adid and sessionTime joined by colons, keyed with
            // mediaSecret.
            val signatureSource = String.format("%s:%s:%s:%s", mediaId, udid, adid, sessionTime)
            this@AdiscopeSession.adid = adid

            // If generation throws, signature keeps its earlier value. When that value is empty,
            // no request is sent and the init ends as failed.
            try {
                signature = SignatureUtil.generate(mediaSecret, signatureSource)
            } catch (t: Throwable) {
                Logger.e("generating signature failed: ", t)
            }

            if (!TextUtils.isEmpty(signature)) {
                // A stored executor is used when one is set. Otherwise createService resets the
                // base URL through serverUrl and the sessionInit call is built with the values
                // gathered above.
                val executor = this@AdiscopeSession.executor
                    ?: createService().sessionInit(mediaId, udid, adid, sessionTime, signature, packageName)

                try {
                    val response = executor.execute()
                    if (response.isSuccessful) {
                        this@AdiscopeSession.apply {
                            // From here on, applyHeaders sends this key with every request.
                            this.authorization = "Bearer " + response.body().getSessionKey()
                            isInitialized = true
                            isUseVideo = response.body().isUseVideo
                            useRi = response.body().isUseRi
                            isUseOfferwallV2 = response.body().offerwallVersion == 2
                            reqMinMemory = response.body().reqMinMemory
                            resultCode = response.body().resultCode
                            isFamilyPolicyRequired = response.body().isChildMedia
                            // For child media, the Google ad id is fetched only when CoreManager's
                            // child flag is "NO"; otherwise the fixed constant is kept. Non-child
                            // media always fetch it. The result replaces both the adid header and
                            // CoreManager's gaid.
                            val gaid = if (response.body().isChildMedia) {
                                if ("NO" == CoreManager.getInstance().getChildYN()) AdCheck.getGoogleAdid(context)
                                else "00000000-0000-0000-0000-000000000000"
                            } else {
                                AdCheck.getGoogleAdid(context)
                            }
                            this.rest.addDefaultHeader("adid", gaid)
                            CoreManager.getInstance().setGaid(gaid)
                        }

                        val eventBundle = Bundle().apply {
                            putInt("resultCode", resultCode)
                            putString("webviewVersion", WebViewVersionUtil.chromeVersion)
                            putString("webviewProvider", WebViewVersionUtil.webViewPackageName)
                            putString("webviewProviderVersion", WebViewVersionUtil.webViewVersionName)
                        }

                        // Runs on the main dispatcher. A failure here is reported, and the event
                        // is still sent, only without the version fields.
                        withContext(mainDispatcher) {
                            try {
                                if (checkVersionChanged(context)) {
                                    eventBundle.putString("checkAdiscopeVersion", Adiscope.getSDKVersion())
                                    eventBundle.putString("checkNetworkVersions", getAllNetworkVersion(context))
                                }
                            } catch (e: Exception) {
                                val stackTrace = StringWriter()
                                e.printStackTrace(PrintWriter(stackTrace))
                                Logger.w("context is null\n$stackTrace")
                                ExceptionReporter.create(Thread.getDefaultUncaughtExceptionHandler())
                                    .report(Thread.currentThread(), e)
                            }
                        }

                        // success becomes true only if tracking does not throw. A throw marks the
                        // init as failed even though the session key and flags above are already
                        // set.
                        try {
                            EventTracker.getInstance().track("successInit", eventBundle)
                            success = true
                            if (CoreManager.getInstance().isSessionInitFailed()) {
                                CoreManager.getInstance().setSessionInitFailed(false)
                            }
                        } catch (e: Exception) {
                            CoreManager.getInstance().setSessionInitFailed(true)
                            Logger.e("sessionInit onFailure: ", e)
                        }
                    } else {
                        // A non-successful HTTP answer leaves authorization unchanged, so a key
                        // from an earlier session stays in use.
                        CoreManager.getInstance().setSessionInitFailed(true)
                        Logger.w("sessionInit is failed: ${response.errorBody()}")
                    }
                } catch (e: Exception) {
                    CoreManager.getInstance().setSessionInitFailed(true)
                    Logger.e("sessionInit onFailure: ", e)
                }
            }

            // An empty udid or packageName ends the init above in the same way, as failed.
            endInit(listener, success)
        }
    }

    private suspend fun endInit(listener: AdiscopeInitializeListener?, success: Boolean) {
        // Because this runs on the main dispatcher, the listener and every queued task run there
        // as well.
        withContext(mainDispatcher) {
            initializing = false
            // The listener is notified before queued requests are handed to their executors,
            // and the queue is drained whether or not init succeeded. Each task is taken off
            // as it runs, so one queued from another thread meanwhile is run too.
            listener?.onInitialized(success)

            while (true) {
                (pendingTasks.poll() ?: break).run()
            }
        }
    }

    companion object {

        @JvmStatic
        fun getInstance(): AdiscopeSession = InstanceHolder.getInstance()

        /**
         * Points the singleton's client at the production or dev address, rewritten by serverUrl,
         * and returns its one service. It always acts on the singleton, even when initSession runs
         * on another instance.
         */
        @JvmStatic
        fun createService(): AdiscopeService {
            if (DevUtils.checkDevServerModeSetting()) {
                getInstance().rest.setBaseUrl(getInstance().serverUrl("https://edge-dev.adnet.example"))
            } else {
                getInstance().rest.setBaseUrl(getInstance().serverUrl("https://edge.adnet.example"))
            }
            return getInstance().service
        }

        /**
         * Both aliases behave exactly like createService, including the base URL reset.
         */
        @JvmStatic
        fun getAdiscopeService(): AdiscopeService = createService()

        @JvmStatic
        fun getApiService(): AdiscopeService = createService()
    }

    /**
     * Kotlin object initialization creates the single instance the first time the holder is used.
     */
    private object InstanceHolder {
        private val instance = AdiscopeSession()

        fun getInstance(): AdiscopeSession = instance
    }
}
