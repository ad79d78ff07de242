// Stand-in for the capture core's entry point SdkApi (the native core can't be had). It registers
// one pipe per component and keeps them so the core side can reach them (pipeOf); it runs no
// capture logic of its own, only the chip reading of its NFC pipe (SdkNfcPipe).
package com.welnolin.android.sdkapi;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public final class SdkApi {

    private static final Map<ComponentType, SdkPipe> pipes = new EnumMap<>(ComponentType.class);
    private static String resourcesPath;
    private static boolean started;

    private SdkApi() {
    }

    public static synchronized void earlyInit(String resourcesPath, boolean extractData) {
        SdkApi.resourcesPath = resourcesPath;
    }

    /** The crash dump file's folder must exist; nothing is ever dumped by this stand-in. */
    public static void enableCrashDump(String path, String extra) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    public static synchronized SdkPipe registerLocalComponent(ComponentType type) {
        return register(type == ComponentType.NFC ? new SdkNfcPipe() : new SdkPipe(type));
    }

    public static synchronized SdkPipe registerLocalComponentWithImage(ComponentType type) {
        return register(new SdkPipeWithImagePublisher(type));
    }

    private static SdkPipe register(SdkPipe pipe) {
        SdkPipe old = pipes.put(pipe.getType(), pipe);
        if (old != null) {
            old.close();
        }
        return pipe;
    }

    /** Starts only after the early init, with at least one component registered. */
    public static synchronized boolean start(int flags) {
        started = resourcesPath != null && !pipes.isEmpty();
        return started;
    }

    public static synchronized void stop() {
        started = false;
        for (SdkPipe pipe : pipes.values()) {
            pipe.close();
        }
    }

    public static synchronized boolean isStarted() {
        return started;
    }

    /** Core side: the pipe registered for a component, or null. */
    public static synchronized SdkPipe pipeOf(ComponentType type) {
        return pipes.get(type);
    }
}
