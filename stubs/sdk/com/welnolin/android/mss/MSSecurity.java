// Stand-in for the licence module MSSecurity (the native licence module and its server can't be
// had). It stands for the licence server: activate() always refuses, so no licence feature is
// ever granted. It contacts no server.
package com.welnolin.android.mss;

import java.util.Collections;
import java.util.Map;

public final class MSSecurity {

    private static final MSSecurity INSTANCE = new MSSecurity();

    private MSSInterface securityInterface;

    private MSSecurity() {
    }

    public static MSSecurity getInstance() {
        return INSTANCE;
    }

    public synchronized void register(MSSInterface securityInterface) {
        this.securityInterface = securityInterface;
    }

    /**
     * Refuses every activation. The licence text must still come from a registered interface,
     * as the real module reads it before asking its server.
     */
    public synchronized boolean activate() {
        if (securityInterface == null) {
            throw new IllegalStateException("No MSSInterface registered");
        }
        String licence = securityInterface.getBaseLicenceFile();
        securityInterface.log("INFO", "Licence server stand-in: activation refused ("
                + (licence == null ? 0 : licence.length()) + " licence bytes)");
        return false;
    }

    /** Features granted by an activation: always empty, since activation always refuses. */
    public Map<String, String> getLicenseFeatures() {
        return Collections.emptyMap();
    }
}
