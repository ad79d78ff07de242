package com.welnolin.idcheckio.sdk.handler;

import android.media.Image;
import android.media.MediaCodec;

import com.welnolin.android.sdkapi.SdkPipe;
import com.welnolin.idcheckio.sdk.bean.message.EnumMsg;
import com.welnolin.idcheckio.sdk.bean.message.MsgType;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * Links the SDK modules with the core: messages from the pipes are raised to the listeners
 * registered for them, and the modules' messages are published on the pipes.
 */
public interface IMsgHandler {

    void start(HashMap<String, SdkPipe> nameToPipe);

    boolean isStarted();

    void stop();

    void clearListeners();

    void registerListenerForMsgType(IAbstractMsgSender listener, MsgType type);

    void registerListenerForMsgList(IAbstractMsgSender listener, List<EnumMsg> msgList, boolean wantPriority);

    void removeListenerForMsgList(IAbstractMsgSender listener, List<EnumMsg> msgList);

    void sendCtrlMsgResponse(String currentModule, EnumMsg msg, ZmqProtobuf.Response.Status status);

    void raiseMsg(EnumMsg enumMsg, Object data);

    void sendMessage(String currentModule, Object msg);

    void sendPreview(String module, byte[] byteArray, int width, int height,
                     ZmqProtobufResponse.eImageFormat.ImageFormat format, long ts);

    void sendNativePreview(String module, Image image);

    void sendVideoFragment(String module, int videoActionId, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);

    /**
     * A message received from a pipe, with the time it was sent.
     */
    final class MsgWithMetadata {
        private final byte[] data;
        private final long sent;

        public MsgWithMetadata(byte[] data, long sent) {
            this.data = data;
            this.sent = sent;
        }

        public byte[] getData() {
            return data;
        }

        public long getSent() {
            return sent;
        }
    }
}
