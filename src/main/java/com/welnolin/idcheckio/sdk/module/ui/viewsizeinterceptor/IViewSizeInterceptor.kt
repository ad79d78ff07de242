package com.welnolin.idcheckio.sdk.module.ui.viewsizeinterceptor

import com.welnolin.protobuf.zmqpb.ZmqProtobuf

/** May change the view size sent to the core. */
interface IViewSizeInterceptor {
    fun onViewSizeBuilderReceived(builder: ZmqProtobuf.ViewSize.Builder): ZmqProtobuf.ViewSize.Builder
}

/** Sends the view size as measured. */
class UnchangedViewSizeInterceptor : IViewSizeInterceptor {
    override fun onViewSizeBuilderReceived(builder: ZmqProtobuf.ViewSize.Builder) = builder
}
