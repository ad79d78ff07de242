// Stand-in for a capture core pipe (the native core can't be had): one component's two-way link.
// What the SDK publishes is kept for the core side to read (published()); the core side hands the
// SDK its messages with deliver(), which the SDK's MessageReceiver takes with receive().
package com.welnolin.android.sdkapi;

import com.welnolin.android.etrace.utils.exceptions.NativeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SdkPipe {

    /** One message from the core, with the time (ms) it was sent. */
    public static final class Frame {
        private final byte[] data;
        private final long sent;

        Frame(byte[] data, long sent) {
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

    private final ComponentType type;
    private final LinkedBlockingQueue<Frame> incoming = new LinkedBlockingQueue<>();
    private final List<byte[]> published = new ArrayList<>();
    private volatile boolean closed;

    public SdkPipe(ComponentType type) {
        this.type = type;
    }

    public ComponentType getType() {
        return type;
    }

    public void publish(String moduleName, byte[] data) throws NativeException {
        if (closed) {
            throw new NativeException("Pipe " + type + " is closed, cannot publish for " + moduleName);
        }
        synchronized (published) {
            published.add(data);
        }
    }

    /** Core side: a message for the SDK. */
    public void deliver(byte[] data) {
        incoming.add(new Frame(data, System.currentTimeMillis()));
    }

    /** The next message from the core, or null when none came within the timeout or the pipe is closed. */
    public Frame receive(long timeoutMs) throws NativeException {
        if (closed) {
            return null;
        }
        try {
            return incoming.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NativeException("Interrupted while receiving on " + type);
        }
    }

    /** Core side: what the SDK published, in order. */
    public List<byte[]> published() {
        synchronized (published) {
            return new ArrayList<>(published);
        }
    }

    public void close() {
        closed = true;
        incoming.clear();
    }

    public boolean isClosed() {
        return closed;
    }
}
