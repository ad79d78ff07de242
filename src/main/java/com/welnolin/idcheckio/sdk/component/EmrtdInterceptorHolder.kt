package com.welnolin.idcheckio.sdk.component

import javax.inject.Inject
import okhttp3.Interceptor

/**
 * The interceptor adding the session token to the chip reading's server calls, filled by injection.
 */
internal class EmrtdInterceptorHolder {
    @Inject
    lateinit var tokenInterceptor: Interceptor
}
