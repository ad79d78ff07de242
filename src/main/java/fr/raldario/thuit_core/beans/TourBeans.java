/*
 * A courier tour keyed by serverPK, with a sync flag that starts false and is the only field that
 * can be set.
 */
package fr.raldario.thuit_core.beans;

import java.io.Serializable;

/**
 * A courier's tour.
 */
public class TourBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private boolean sync;

    public String getServerPK() {
        return serverPK;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
