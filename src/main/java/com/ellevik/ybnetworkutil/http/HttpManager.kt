package com.ellevik.ybnetworkutil.http

import android.util.Log
import java.net.InetAddress
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * HTTP 网络请求服务
 */
class HttpManager {
    companion object {
        const val TAG = "HttpManage"
        
        @JvmStatic
        private val i by lazy(HttpManagerFactory)
        @JvmStatic
        fun get() = i
    }
    
    private var nextBaseUrlIndex = 0
    private var onSwitchRetrofitCall: ((
        retrofit: Retrofit, url: String
    ) -> Unit)? = null
    private var onSwitchHttpBuildCall: ((
        builder: HttpUrl.Builder,
        scheme: String,
        host: String
    ) -> Unit)? = null
    private var currentBaseUrl: String? = null
    
    private lateinit var config: HttpServicesConfig
    private lateinit var currentClient: OkHttpClient
    private lateinit var currentRetrofit: Retrofit
    
    /**
     * 日志打印输出
     * @param method Int 输出等级
     * @param content String 日志内容
     */
    private fun log(method: Int, content: String) =
        config.callPrintLog()?.invoke(method, TAG, content)
    
    private fun logD(content: String) = log(Log.DEBUG, content)
    private fun logE(content: String) = log(Log.ERROR, content)
    
    /**
     * Every call is rewritten to the current base URL's scheme and host before sending. If sending
     * fails, or the status or body code matches an error rule, the base URL is switched once and
     * the request is sent again; a failure on that second attempt is rethrown to the caller.
     */
    private val onRetryInterceptor = Interceptor {
        val request = it.request().newBuilder().url(getHttpUrl(it.request())).build()
        var response: Response? = null
        try {
            // Send a request and receive return information
            response = it.proceed(request)
            
            // Handle invalid requests
            val bodyCode = findBodyCode(response)
            // Throwing here sends a response that is valid on the wire but rejected by the rules
            // into the same switch-and-retry path as a network failure.
            if (shouldSwitchBaseUrl(response.code, bodyCode)) {
                throw IllegalStateException(
                    "Invalid request! " +
                    "code: ${response.code}, bodyCode: $bodyCode"
                )
            }
            response
        } catch (e: Exception) {
            handleException("intercept!", e)
            
            // Release the rejected response before retrying
            try {
                // The rejected response must be closed before proceeding again on the same chain,
                // or its connection is never released.
                response?.close()
            } catch (closeExp: Exception) { /* Do nothing*/ }
            
            // switch BaseUrl
            switchBaseUrl(currentClient)
            
            // reRequest
            val req = request.newBuilder().url(getHttpUrl(request)).build()
            try {
                it.proceed(req)
            } catch (exp: Exception) {
                handleException("Rebuild intercept!", exp)
                throw exp
            }
        }
    }
    
    /**
     * 处理异常
     * @param content String 异常描述内容
     * @param e Exception 抛出的异常对象
     */
    private fun handleException(content: String, e: Exception) =
        logE("onRetryInterceptor -> [ $content ]" +
            ", tag: ${e::class.java.simpleName}, message: ${e.message}")
    
    /**
     * 判断是否切换前置 BaseUrl
     * @param httpCode Int HttpCode
     * @param bodyCode String Body Code, null 则不比较
     * @return Boolean
     */
    private fun shouldSwitchBaseUrl(httpCode: Int, bodyCode: String?): Boolean {
        val errorHttpCodes = config.errorHttpCodes().toTypedArray()
        val errorBodyCodes = config.errorBodyCode().toTypedArray()
        
        val matchesHttpCode = matchesAnyPattern(httpCode.toString(), errorHttpCodes)
        // An absent or empty body code never causes a switch on its own, whatever the body rules
        // say.
        val matchesBodyCode = if (bodyCode.isNullOrEmpty()) false
        else matchesAnyPattern(bodyCode, errorBodyCodes)
        
        val text = "matchesAnyPattern -> " +
                    "httpCode: $httpCode [Matches: $matchesHttpCode]" +
                    ", bodyCode: $bodyCode [Matches: $matchesBodyCode]" +
                    ", errorHttpCodes: ${errorHttpCodes.contentToString()}" +
                    ", errorBodyCodes: ${errorBodyCodes.contentToString()}"
        logD(text)
        return matchesHttpCode || matchesBodyCode
    }
    
    /**
     * 判断是否符合模式
     * @param code String 检测的状态码
     * @param patterns Array<out String> 表达式, 如果符合表达式则返回 true
     * @return Boolean
     */
    private fun matchesAnyPattern(code: String, patterns: Array<String>): Boolean {
        // Group rules into true and false cases
        val trueRules = patterns.filterNot { it.startsWith("!") }
        // A rule such as "!404" is stored without its "!" and acts as an exclusion. With ["5xx",
        // "!503"], the code 500 matches and 503 does not. A list holding only exclusions never
        // matches, because at least one positive rule must match.
        val falseRules = patterns.filter { it.startsWith("!") }.map { it.substring(1) }
        
        // At least one true rule matches and no false rules match
        return trueRules.any { matchesPattern(code, it) } &&
               falseRules.none { matchesPattern(code, it) }
    }
    
    /**
     * 判断校验是否通过
     * @param code String 状态码
     * @param pattern String 表达式
     * @return Boolean
     */
    private fun matchesPattern(code: String, pattern: String) =
        if (pattern.contains("x")) {
            // Convert x to a numeric regular expression, where x matches any single digit.
            val regex = Regex(pattern.replace("x", "\\d"))
            regex.matches(code)
        } else code == pattern
    
    /**
     * 获取地址
     * @return List<String>
     */
    private fun serviceUrls() = config.service()
    
    /**
     * 创建 HttpManage
     * @param config HttpServicesConfig
     * @param initClient Function0<OkHttpClient?> 自定义 OkHttpClient
     * @param initRetrofit Function0<Retrofit?> 自定义 Retrofit
     */
    suspend fun initSuspend(
        config: HttpServicesConfig,
        initClient: () -> OkHttpClient?,
        initRetrofit: () -> Retrofit?
    ) {
        this.config = config
        // A new config starts again on its own priority URL
        currentBaseUrl = null
        // The default client's builder reads config and adds onRetryInterceptor, so config must be
        // assigned before either default is created.
        currentClient = initClient() ?: createOkHttpClientBuilder().build()
        currentRetrofit = initRetrofit() ?: createRetrofit(currentClient)
        
        // Pre-test network
        withContext(Dispatchers.IO) {
            try {
                // Only the host name is resolved and probed, not the port. Both an unreachable
                // host and a lookup failure lead to a single switch to another base URL.
                val baseUrl = currentRetrofit.baseUrl().host
                val address = InetAddress.getByName(baseUrl)
                // If the address is not reachable or abnormal, switch to the next URL
                if (!address.isReachable(config.reachableMilliseconds())) {
                    switchBaseUrl(currentClient)
                    logD("preTestNetwork -> Pre-test network failed, " +
                         "switched to: ${currentBaseUrl()}")
                }
            } catch (e: Exception) {
                switchBaseUrl(currentClient)
                logE("preTestNetwork -> Pre-test network failed, " +
                     "switched to: ${currentBaseUrl()}, error: ${e.message}")
            } finally {
                logD("preTestNetwork -> Pre-test network finished")
            }
        }
    }
    
    /**
     * 创建 HttpManage
     * @param config HttpServicesConfig
     * @param initClient Function0<OkHttpClient?> 自定义 OkHttpClient
     * @param initRetrofit Function0<Retrofit?> 自定义 Retrofit
     */
    fun init(
        config: HttpServicesConfig,
        initClient: () -> OkHttpClient?,
        initRetrofit: () -> Retrofit?
    ) {
        // This returns before initialization finishes. Anything that reads currentClient,
        // currentRetrofit or the URL too early finds the lateinit fields or config not yet
        // assigned.
        CoroutineScope(Dispatchers.IO).launch {
            initSuspend(config, initClient, initRetrofit)
        }
    }
    
    /**
     * 创建 Retrofit
     * @param client OkHttpClient OkHttpClient
     * @param url String 地址
     * @param customerRetrofitBuild ((Retrofit.Builder) -> Unit)? Retrofit.Builder
     * @return Retrofit
     */
    @JvmOverloads
    fun createRetrofit(
        client: OkHttpClient = createOkHttpClientBuilder().build(),
        url: String = currentBaseUrl(),
        customerRetrofitBuild: ((Retrofit.Builder) -> Unit)? = null
    ): Retrofit {
        val retrofitBuild = Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        
        logD("createRetrofitBuild -> Create Retrofit: $url")
        customerRetrofitBuild?.invoke(retrofitBuild)
        
        // Each call replaces the shared client and Retrofit, so later getHttpUrl rewrites use this
        // Retrofit's scheme and host.
        currentClient = client
        currentRetrofit = retrofitBuild.build()
        logD("${::createRetrofit.name} -> url: $url")
        
        return currentRetrofit
    }
    
    /**
     * 创建 OkHttpClient.Builder
     * @return Builder
     */
    fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        val timeUnit = config.timeUnit()
        return OkHttpClient
            .Builder()
            .connectTimeout(config.connectTimeout(), timeUnit)
            .readTimeout(config.readTimeout(), timeUnit)
            .writeTimeout(config.writeTimeout(), timeUnit)
            .callTimeout(config.callTimeout(), timeUnit)
            .retryOnConnectionFailure(true)
            .connectionPool(createConnectionPool())
            .addInterceptor(onRetryInterceptor)
    }
    
    /**
     * 设置切换 Retrofit 回调
     * @param call Function2<Retrofit, String, Unit> Retrofit 及其 url
     */
    fun setOnSwitchRetrofitCall(
        call: (retrofit: Retrofit, url: String) -> Unit
    ): HttpManager {
        onSwitchRetrofitCall = call
        return this
    }
    
    /**
     * 设置切换 HttpUrl.Builder 回调
     * @param call Function3<HttpUrl.Builder, String, String, Unit> HttpUrl.Builder 及其 scheme
     */
    fun setOnSwitchHttpBuildCall(
        call: (
            builder: HttpUrl.Builder,
            scheme: String,
            host: String
        ) -> Unit
    ): HttpManager {
        onSwitchHttpBuildCall = call
        return this
    }
    
    /**
     * 获取当前有效地址
     * @return String
     */
    fun currentBaseUrl(): String {
        var url = currentBaseUrl
        // The first call, or any call after the field has been left empty, falls back to the
        // configured priority URL and caches it.
        if (url.isNullOrEmpty()) {
            url = config.priorityBaseUrl()
            currentBaseUrl = url
            logD("currentBaseUrl -> url: $url")
        }
        return url
    }
    
    /**
     * 创建连接池
     * @param numberOfCores Int 核心数量, 默认为当前设备核心数量
     */
    fun createConnectionPool(
        numberOfCores: Int = Runtime.getRuntime().availableProcessors()
    ): ConnectionPool {
        // With 8 cores the pool keeps 16 idle connections alive for 30 seconds, with 4 to 7 cores
        // 8 connections for 15 seconds, and with fewer cores 4 connections for 5 seconds.
        val poolSize = when {
            numberOfCores >= 8 -> 16 // High-configuration devices
            numberOfCores >= 4 -> 8  // Mid-range devices
            else -> 4                // Low-configuration devices
        }
        
        val keepAliveDuration = when {
            numberOfCores >= 8 -> 30L // High-configuration devices
            numberOfCores >= 4 -> 15L // Mid-range devices
            else -> 5L               // Low-configuration devices
        }
        
        logD("${::createConnectionPool.name} -> " +
             "poolSize: $poolSize" +
             ", keepAliveDuration: $keepAliveDuration")
        
        return ConnectionPool(poolSize, keepAliveDuration, TimeUnit.SECONDS)
    }
    
    private fun getHttpUrl(request: Request): HttpUrl {
        val scheme = currentRetrofit.baseUrl().scheme
        val host = currentRetrofit.baseUrl().host
        val builder = request.url.newBuilder().scheme(scheme).host(host)
        // The callback may change the builder further; its changes are part of the URL that is
        // sent.
        onSwitchHttpBuildCall?.invoke(builder, scheme, host)
        
        return builder.build()
    }
    
    /**
     * 切换 BaseUrl
     */
    @Synchronized
    private fun switchBaseUrl(
        client: OkHttpClient,
        handlerBuildRetrofit: ((Retrofit.Builder) -> Unit)? = null
    ) {
        // Filter the URLs that need to be switched
        val urls = serviceUrls().filter { baseUrl ->
            baseUrl != currentBaseUrl()
        }
        
        // The list excludes the current URL, so the round-robin index is taken modulo its size and
        // cannot go out of range. Given urls [A, B, C] with A current, the first switch picks B
        // (index 0), the next picks index 1 from [A, C], which is C. The counter keeps rising
        // across calls, so the choice depends on how many switches have happened, not on position
        // in the full list.
        currentBaseUrl = if (urls.isNotEmpty()) {
            val index = (nextBaseUrlIndex % urls.size)
            nextBaseUrlIndex++
            if (index in urls.indices) urls[index] else currentBaseUrl()
        } else {
            // When every configured URL equals the current one, for example a single-entry list,
            // it falls back to the first entry, so the same host is used again.
            serviceUrls().run { if (0 in indices) get(0) else currentBaseUrl() }
        }
        
        // Try closing the previous Retrofit, unless the new one reuses its client
        try {
            val previousClient = currentRetrofit.callFactory() as OkHttpClient
            if (previousClient !== client) previousClient.dispatcher.executorService.shutdown()
        } catch (e: Exception) {
            handleException("Close the last retrofit to failure.", e)
        }
        
        // Reconfiguring Retrofit
        val url = currentBaseUrl()
        // createRetrofit replaces currentClient and currentRetrofit even when no callback is
        // registered; the callback only receives the new instance.
        onSwitchRetrofitCall?.invoke(
            createRetrofit(client, url, handlerBuildRetrofit),
            url
        )
        logD("${::switchBaseUrl.name} -> url: ${currentBaseUrl()}")
    }
    
    /**
     * 查找 BodyCode
     * @param response Response
     * @return String?
     */
    private fun findBodyCode(response: Response): String? {
        // Without a configured body code name, the body is never read and only HTTP status rules
        // apply.
        val codeName = config.bodyCodeName() ?: return null
        val body = try {
            response.body
        } catch (e: Exception) {
            null
        }
        // request(Long.MAX_VALUE) buffers the whole body, and reading a clone of that buffer
        // leaves the original bytes unread, so the caller still receives the full body after the
        // code has been looked up.
        val source = body?.source()
        source?.request(Long.MAX_VALUE)
        return try {
            // An empty or missing body becomes an empty string, which is turned into an exception
            // below so that both cases log once and return null through the same catch.
            val json = source?.buffer?.clone()?.readString(config.charset()) ?:""
            if (json.isNotEmpty()) JSONObject(json).getString(codeName)
            else throw NullPointerException("Json buffer is null.")
        } catch (e: Exception) {
            handleException("Json parsing failure!", e)
            null
        }
    }
    
    class HttpServicesConfig(val builder: Builder) {
        fun initDefaultEnvProduct() = builder.isDefaultEnvProduct
        fun serviceByProduct() = builder.product
        fun serviceByDev() = builder.dev
        fun service() = if (initDefaultEnvProduct()) serviceByProduct() else serviceByDev()
        /**
         * The priority index is not checked against the list size, so an index past the end throws
         * when the URL is first needed.
         */
        fun priorityBaseUrl() = service()[
            if (initDefaultEnvProduct()) builder.priorityIndexProduct
            else builder.priorityIndexDev
        ]
        
        fun errorHttpCodes() = builder.errorHttpCode
        fun errorBodyCode() = builder.errorBodyCode
        fun charset() = builder.charset
        fun bodyCodeName() = builder.bodyCodeName
        fun reachableMilliseconds() = builder.reachableMilliseconds
        fun connectTimeout() = builder.connectTimeout
        fun readTimeout() = builder.readTimeout
        fun writeTimeout() = builder.writeTimeout
        fun callTimeout() = builder.callTimeout
        fun timeUnit() = builder.timeUnit
        fun callPrintLog() = builder.callPrintLog
        
        class Builder {
            private val defaultTimeout = 20L
            
            /**
             * product, dev and both error code lists are lateinit. Reading one that was never set,
             * such as the error codes during the first request check, throws.
             */
            lateinit var product: List<String>
                private set
            lateinit var dev: List<String>
                private set
            lateinit var errorHttpCode: List<String>
                private set
            lateinit var errorBodyCode: List<String>
                private set
            
            var charset: Charset = Charset.forName("UTF-8")
                private set
            var bodyCodeName: String? = null
                private set
            var priorityIndexProduct = 0
                private set
            var priorityIndexDev = 0
                private set
            /**
             * The reachability probe timeout is in milliseconds, unlike the other timeouts, which
             * use timeUnit.
             */
            var reachableMilliseconds = 1000
                private set
            var connectTimeout = defaultTimeout
                private set
            var readTimeout = defaultTimeout
                private set
            var writeTimeout = defaultTimeout
                private set
            var callTimeout = defaultTimeout
                private set
            var timeUnit = TimeUnit.SECONDS
                private set
            
            /**
             * This selects which list service() and priorityBaseUrl() use. Only the selected
             * environment's list has to be initialized.
             */
            var isDefaultEnvProduct = true
            var callPrintLog: ((
                level: Int,
                tag: String,
                content: String
            ) -> Unit)? = null
            
            /** 转换为安全的 List，如果为空则抛出异常 */
            private fun <T> toSafeList(arr: Array<out T>) =
                if (arr.isNotEmpty()) arr.toMutableList()
                else throw NullPointerException("Unable to initialize " +
                                                "the empty address list.")
            
            /**
             * 设置产品环境参数
             * @param priorityIndex Int 初始的优先请求地址索引
             * @param url Array<out String> 地址
             * @return Builder
             */
            fun initProduct(
                priorityIndex: Int = 0,
                vararg url: String
            ) = apply {
                priorityIndexProduct = priorityIndex
                product = toSafeList(url)
            }
            
            /**
             * 设置开发环境参数
             * @param priorityIndex Int 初始的优先请求地址索引
             * @param url Array<out String> 地址
             * @return Builder
             */
            fun initDev(
                priorityIndex: Int = 0,
                vararg url: String
            ) = apply {
                priorityIndexDev = priorityIndex
                dev = toSafeList(url)
            }
            
            /**
             * 初始化错误 HttpCode，要切换 BaseUrl 则填入
             * 支持取反 !
             * @param codes Array<out String> 错误码
             * @return Builder
             */
            fun initErrorHttpCode(vararg codes: String) =
                apply { errorHttpCode = codes.toMutableList() }
            
            /**
             * 初始化错误 BodyCode，要切换 BaseUrl 则填入
             * 支持取反 !
             * @param codes Array<out String> 错误码
             * @return Builder
             */
            fun initErrorBodyCode(vararg codes: String) =
                apply { errorBodyCode = codes.toMutableList() }
            
            /**
             * 设置编码,默认: UTF-8 编码
             * @param charset Charset
             * @return Builder
             */
            fun charset(charset: Charset) = apply { this.charset = charset }
            
            /**
             * 设置 BodyCode 名称
             * @param name String
             * @return Builder
             */
            fun bodyCodeName(name: String) = apply { bodyCodeName = name }
            
            /**
             * 初始默认环境, true -> 产品环境, false -> 开发环境
             * @param isProduct Boolean 默认 true (产品环境)
             * @return Builder
             */
            fun initDefaultEnvProduct(isProduct: Boolean) =
                apply { isDefaultEnvProduct = isProduct }
            
            /**
             * 预测试请求可用性的超时毫秒数
             * @param timeout Int
             * @return Builder
             */
            fun reachableMilliseconds(timeout: Int) =
                apply { reachableMilliseconds = timeout }
            
            /**
             * 全局超时时长设定
             * @param timeout Long 时长
             * @param unit TimeUnit 时间单位
             * @return Builder
             */
            fun timeoutAll(timeout: Long, unit: TimeUnit) =
                connectTimeout(timeout)
                    .readTimeout(timeout)
                    .writeTimeout(timeout)
                    .callTimeout(timeout)
                    .timeUnit(unit)
            
            /**
             * Connect Timeout
             * @param timeout Long 时长
             * @return Builder
             */
            fun connectTimeout(timeout: Long) = apply {
                connectTimeout = timeout
            }
            
            /**
             * Read Timeout
             * @param timeout Long 时长
             * @return Builder
             */
            fun readTimeout(timeout: Long) = apply {
                readTimeout = timeout
            }
            
            /**
             * Write Timeout
             * @param timeout Long 时长
             * @return Builder
             */
            fun writeTimeout(timeout: Long) = apply {
                writeTimeout = timeout
            }
            
            /**
             * Call Timeout
             * @param timeout Long 时长
             * @return Builder
             */
            fun callTimeout(timeout: Long) = apply {
                callTimeout = timeout
            }
            
            /**
             * 时间单位
             * @return Builder
             */
            fun timeUnit(unit: TimeUnit) = apply {
                timeUnit = unit
            }
            
            /**
             * 设置日志打印输出
             * @param call Function3<Int, String, String, Unit>? 日志回调
             * @return Builder
             */
            fun callPrintLog(
                call: ((level: Int, tag: String, content: String) -> Unit)?
            ) = apply { callPrintLog = call }
            
            /**
             * 构建 HttpServicesConfig
             * @return HttpServicesConfig
             */
            fun build() = HttpServicesConfig(this)
        }
    }
}
