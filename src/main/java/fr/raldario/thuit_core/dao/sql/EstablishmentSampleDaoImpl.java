package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import java.util.List;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;

/**
 * The sampling offices, kept with the other establishments.
 */
public class EstablishmentSampleDaoImpl extends EnterpriseDaoImpl {

    public EstablishmentSampleDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * @return the offices where the user may deposit samples: those its SAMPLER_KEY_COLLECTOR keys point to
     */
    public List<EstablishmentSampleBeans> findCollector(Environment pEnvironment, String pUserPK) throws DaoException {
        return select(EstablishmentSampleBeans.class, "SELECT e._id, e.json FROM enterprise e JOIN user_key k ON k.data_id = e.server_pk"
                + " WHERE k.user_pk = ? AND k.form_field_id = ? ORDER BY e._id", pUserPK, String.valueOf(UserKeyBeans.SAMPLER_KEY_COLLECTOR));
    }
}
