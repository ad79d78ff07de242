/*
 * Supplies the SDK's Dagger bindings: one shared OkHttpClient and GatewayApi, and a new helper
 * instance per injection for everything else. The client carries BaseUrlInterceptor and
 * TokenAuthInterceptor, so each gateway call gets the current host and bearer token even though
 * Retrofit's base URL is read only once. Helpers that need a Context receive the Application
 * passed to the constructor.
 */
package com.welnolin.idcheckio.di

import android.app.Application
import com.welnolin.idcheckio.gateway.network.api.GatewayApi
import com.welnolin.idcheckio.gateway.network.interceptor.BaseUrlInterceptor
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.manager.steps.IStepFactory
import com.welnolin.idcheckio.sdk.manager.steps.StepFactory
import com.welnolin.idcheckio.sdk.module.camera.ForwardingCameraInterceptor
import com.welnolin.idcheckio.sdk.module.camera.ICameraInterceptor
import com.welnolin.idcheckio.sdk.module.camera.IFocusIgnore
import com.welnolin.idcheckio.sdk.module.nfc.IEmrtdSetup
import com.welnolin.idcheckio.sdk.module.ui.viewsizeinterceptor.IViewSizeInterceptor
import com.welnolin.idcheckio.sdk.module.ui.viewsizeinterceptor.UnchangedViewSizeInterceptor
import com.welnolin.idcheckio.sdk.utils.DeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.FileReader
import com.welnolin.idcheckio.sdk.utils.IDeviceCapabilitiesBuilder
import com.welnolin.idcheckio.sdk.utils.IFileReader
import com.welnolin.idcheckio.sdk.utils.IFileUtils
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Has a constructor argument, so Dagger cannot create the module itself; the component builder
 * must be handed an instance.
 */
@Module
internal class SdkAppModule(private val app: Application) {

    /** The gateway client; its host follows the SDK environment and its token the session's. */
    @Provides
    @Singleton
    fun okHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(BaseUrlInterceptor)
        .addInterceptor(TokenAuthInterceptor)
        .build()

    /**
     * Idcheckio.gatewayUrl is read once, when the singleton is first built; a later environment
     * change reaches requests only through BaseUrlInterceptor in the client.
     */
    @Provides
    @Singleton
    fun gatewayApi(client: OkHttpClient): GatewayApi = Retrofit.Builder()
        .baseUrl(Idcheckio.gatewayUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GatewayApi::class.java)

    /**
     * Unscoped, yet it returns the single TokenAuthInterceptor object, so EmrtdInterceptorHolder
     * adds the same token that login stored for the gateway client.
     */
    @Provides
    fun tokenInterceptor(): Interceptor = TokenAuthInterceptor

    /**
     * An object expression with no overrides: only the interface's default members run. The same
     * holds for emrtdSetup and focusIgnore below.
     */
    @Provides
    fun fileUtils(): IFileUtils = object : IFileUtils {}

    @Provides
    fun fileReader(): IFileReader = FileReader(app)

    @Provides
    fun deviceCapabilitiesBuilder(): IDeviceCapabilitiesBuilder = DeviceCapabilitiesBuilder(app)

    @Provides
    fun stepFactory(): IStepFactory = StepFactory()

    @Provides
    fun emrtdSetup(): IEmrtdSetup = object : IEmrtdSetup {}

    @Provides
    fun focusIgnore(): IFocusIgnore = object : IFocusIgnore {}

    @Provides
    fun cameraInterceptor(): ICameraInterceptor = ForwardingCameraInterceptor()

    @Provides
    fun viewSizeInterceptor(): IViewSizeInterceptor = UnchangedViewSizeInterceptor()
}
