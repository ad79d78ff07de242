package fr.raldario.slc_med_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;

/**
 * The laboratory's analysis catalogue, kept locally. An analysis is done by a performing
 * laboratory when its platform lists it, and can be sampled in a tube form when one of its tubes
 * of that form is not obsolete.
 */
public class BiologyAnalysisDaoImpl extends AbstractSqlDao<BiologyAnalysisBeans> {

    public BiologyAnalysisDaoImpl(Context pContext) {
        super(pContext, "biology_analysis", BiologyAnalysisBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, BiologyAnalysisBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("loinc", pBean.getLoincCode());
        pValues.put("platform", pBean.getPlatform());
    }

    public BiologyAnalysisBeans findByServerPK(Environment pEnvironment, String pServerPK) throws DaoException {
        return first(query("WHERE server_pk = ?", pServerPK));
    }

    /**
     * @return the analysis of that LOINC code done by the laboratory in that tube form, or null
     */
    public BiologyAnalysisBeans findByLoinc(Environment pEnvironment, String pLoinc, String pPerformerPK, Long pFormId) throws DaoException {
        return first(withTube(query("WHERE loinc = ? AND platform LIKE ? ORDER BY _id", pLoinc, "%#" + pPerformerPK + "#%"), pFormId));
    }

    /**
     * @return the analyses done by the laboratory in that tube form
     */
    public List<BiologyAnalysisBeans> findByPlatform(Environment pEnvironment, String pPerformerPK, Long pFormId) throws DaoException {
        return withTube(query("WHERE platform LIKE ? ORDER BY _id", "%#" + pPerformerPK + "#%"), pFormId);
    }

    private static List<BiologyAnalysisBeans> withTube(List<BiologyAnalysisBeans> pAnalyses, Long pFormId) {
        List<BiologyAnalysisBeans> analyses = new ArrayList<>();
        for (BiologyAnalysisBeans analysis : pAnalyses) {
            for (BiologicalAnalysisTubeBeans tube : analysis.getTubeList()) {
                if (pFormId.equals(tube.getTube().getFormId()) && tube.getTube().getDateO() == null) {
                    analyses.add(analysis);
                    break;
                }
            }
        }
        return analyses;
    }
}
