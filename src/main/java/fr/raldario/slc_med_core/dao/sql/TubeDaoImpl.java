/*
 * Lists the distinct sample tubes that one performing laboratory uses in one tube form. It first
 * asks BiologyAnalysisDaoImpl.findByPlatform for the analyses that have an open tube of that form.
 * It then walks each of those analyses' tube lists again to pick out the matching tubes, removing
 * duplicates by server key and keeping them in first-seen order.
 */
package fr.raldario.slc_med_core.dao.sql;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;

/**
 * The sample tubes, read from the local analysis catalogue.
 */
public class TubeDaoImpl {

    /**
     * Kept so that a fresh analysis DAO can be built on each call.
     */
    private final Context mContext;

    public TubeDaoImpl(Context pContext) {
        mContext = pContext;
    }

    /**
     * @return each tube of that form, not obsolete, used by an analysis of the performing laboratory
     */
    public List<TubeBeans> findSamples(Environment pEnvironment, String pPerformerPK, long pFormId) throws DaoException {
        // Keyed by the tube's server key, so a tube shared by two analyses appears once. A later
        // put replaces the value but keeps the tube at its first-seen position.
        Map<String, TubeBeans> tubes = new LinkedHashMap<>();
        // The analyses returned here are only those with at least one matching tube. Their other
        // tubes, of other forms or obsolete, still have to be filtered out below.
        for (BiologyAnalysisBeans analysis : new BiologyAnalysisDaoImpl(mContext).findByPlatform(pEnvironment, pPerformerPK, pFormId)) {
            for (BiologicalAnalysisTubeBeans tube : analysis.getTubeList()) {
                // Boxing pFormId makes the equals call compare two Long values. A tube with a null
                // form id never matches.
                if (Long.valueOf(pFormId).equals(tube.getTube().getFormId()) && tube.getTube().getDateO() == null) {
                    tubes.put(tube.getTube().getServerPK(), tube.getTube());
                }
            }
        }
        // Gives an empty list when no analysis matches.
        return new ArrayList<>(tubes.values());
    }
}
