// Stand-in for the capture core's camera pipe (the native core can't be had): a pipe that also
// takes preview images and video fragments, kept for the core side to read.
package com.welnolin.android.sdkapi;

import android.media.Image;
import com.welnolin.android.etrace.utils.exceptions.NativeException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SdkPipeWithImagePublisher extends SdkPipe {

    private final List<byte[]> images = new ArrayList<>();
    private final List<byte[]> videoFragments = new ArrayList<>();

    public SdkPipeWithImagePublisher(ComponentType type) {
        super(type);
    }

    /** Keeps the image bytes; the metadata (ImageMetadata) is not needed without a core to read it. */
    public void publishImageOwned(String module, byte[] image, byte[] metadata) throws NativeException {
        checkOpen(module);
        synchronized (images) {
            images.add(image);
        }
    }

    /** Keeps the first plane of a camera image. */
    public void publishNativeImage(String module, Image image) throws NativeException {
        checkOpen(module);
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        synchronized (images) {
            images.add(bytes);
        }
    }

    public void publishVideoFragment(String module, int videoActionId, ByteBuffer buffer, int offset, int size,
            long ptsUs, boolean keyFrame, boolean endOfStream, boolean codecConfig) throws NativeException {
        checkOpen(module);
        byte[] bytes = new byte[size];
        ByteBuffer view = buffer.duplicate();
        view.position(offset);
        view.get(bytes, 0, size);
        synchronized (videoFragments) {
            videoFragments.add(bytes);
        }
    }

    /** Core side: the images published so far, in order. */
    public List<byte[]> images() {
        synchronized (images) {
            return new ArrayList<>(images);
        }
    }

    private void checkOpen(String module) throws NativeException {
        if (isClosed()) {
            throw new NativeException("Pipe " + getType() + " is closed, cannot publish for " + module);
        }
    }
}
