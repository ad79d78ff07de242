/*
 * Declares the Dagger singleton graph built from SdkAppModule. Its methods do member injection:
 * callers build the generated component once, then pass objects such as Sequencer or
 * RepositoryManager to inject, which fills their @Inject fields. Because the module's client and
 * GatewayApi are @Singleton, every injected object shares them, while unscoped bindings give each
 * object its own instance.
 */
package com.welnolin.idcheckio.di

import com.welnolin.idcheckio.gateway.repository.RepositoryManager
import com.welnolin.idcheckio.sdk.component.EmrtdInterceptorHolder
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.Sequencer
import com.welnolin.idcheckio.sdk.manager.UploadManager
import com.welnolin.idcheckio.sdk.module.camera.CameraModule
import com.welnolin.idcheckio.sdk.module.ui.UIModule
import dagger.Component
import javax.inject.Singleton

/**
 * The SDK's object graph (DaggerSdkAppComponent is generated from it).
 */
@Singleton
@Component(modules = [SdkAppModule::class])
internal interface SdkAppComponent {
    fun inject(sequencer: Sequencer)
    fun inject(uploadManager: UploadManager)
    fun inject(cisManager: CisManager)
    fun inject(repositoryManager: RepositoryManager)
    fun inject(emrtdInterceptorHolder: EmrtdInterceptorHolder)
    fun inject(cameraModule: CameraModule)
    fun inject(uiModule: UIModule)
}
