package com.welnolin.idcheckio.gateway.network.interceptor

import com.welnolin.idcheckio.sdk.component.Idcheckio
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the bearer token to every gateway request. A one-time token, set before a call, wins over
 * the token of the login.
 */
object TokenAuthInterceptor : Interceptor {
    @Volatile
    private var token: String? = null

    @Volatile
    private var oneTimeToken: String? = null

    fun updateToken(token: String) {
        this.token = token
    }

    fun updateOneTimeToken(accessToken: String) {
        oneTimeToken = accessToken
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val bearer = oneTimeToken ?: token ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $bearer").build())
    }
}

/**
 * Sends the gateway requests to the scheme, host and port of the base URL setting
 * (Idcheckio.gatewayUrl).
 */
object BaseUrlInterceptor : Interceptor {
    @Volatile
    private var baseUrl: HttpUrl = Idcheckio.gatewayUrl.toHttpUrl()

    fun updateBaseUrl() {
        baseUrl = Idcheckio.gatewayUrl.toHttpUrl()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url.newBuilder().scheme(baseUrl.scheme).host(baseUrl.host).port(baseUrl.port).build()
        return chain.proceed(chain.request().newBuilder().url(url).build())
    }
}
