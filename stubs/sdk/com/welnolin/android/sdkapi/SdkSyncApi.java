// Stand-in for the capture core's synchronous analysis API (the native core can't be had). It
// reads the configuration and answers run() with a result built from the images it is given:
// each image is written to the configured output folder and reported as source and crop, with
// an unknown document class (no recognition is done).
package com.welnolin.android.sdkapi;

import com.google.protobuf.InvalidProtocolBufferException;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import com.welnolin.protobuf.zmqpb.ZmqProtobuf;
import com.welnolin.protobuf.zmqpb.ZmqProtobufResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SdkSyncApi {

    private static ZmqProtobuf.SyncAPIConfiguration configuration;

    private SdkSyncApi() {
    }

    public static synchronized void configure(byte[] bytes) throws NativeException {
        try {
            configuration = ZmqProtobuf.SyncAPIConfiguration.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new NativeException("Invalid configuration: " + e.getMessage());
        }
    }

    public static synchronized Object run(byte[] bytes) throws NativeException {
        if (configuration == null) {
            throw new NativeException("run() before configure()");
        }
        ZmqProtobuf.SyncAPIImages images;
        try {
            images = ZmqProtobuf.SyncAPIImages.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new NativeException("Invalid images: " + e.getMessage());
        }
        File folder = new File(configuration.getConfiguration().getImageOutput().getOutputFolder());
        ZmqProtobufResponse.FinalProcessingResults.Builder results = ZmqProtobufResponse.FinalProcessingResults.newBuilder();
        for (int i = 0; i < images.getImagesCount(); i++) {
            ZmqProtobufResponse.Image image = images.getImages(i);
            File file = new File(folder, "side" + (i + 1) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.getData().writeTo(out);
            } catch (IOException e) {
                throw new NativeException("Cannot write " + file + ": " + e.getMessage());
            }
            ZmqProtobufResponse.Image written = image.toBuilder().clearData().setPath(file.getAbsolutePath()).build();
            results.addResults(ZmqProtobufResponse.Result.newBuilder()
                    .setSource(written)
                    .setCropResult(ZmqProtobufResponse.SmartCropResult.newBuilder().setImage(written))
                    .setExtractResult(ZmqProtobufResponse.ExtractResult.newBuilder()
                            .setDocument(ZmqProtobufResponse.Document.newBuilder()
                                    .setClassInfo(ZmqProtobufResponse.ClassInfo.newBuilder()))));
        }
        return ZmqProtobuf.SyncAPIResults.newBuilder().setResults(results).build();
    }
}
