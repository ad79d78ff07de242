package fr.raldario.slc_med_core.beans;

import java.io.Serializable;

/**
 * The tube an analysis is sampled in.
 */
public class BiologicalAnalysisTubeBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private TubeBeans tube;

    public TubeBeans getTube() {
        return tube;
    }
}
