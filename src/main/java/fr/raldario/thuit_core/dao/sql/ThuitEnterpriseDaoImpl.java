/*
 * Finds establishments by joining enterprise rows to the user_key rows whose data_id holds their
 * server_pk. The rows are filtered by entity type, the sampler's user pk and the key kind stored
 * in form_field_id, and ordered by local _id. The join has no DISTINCT, so two matching keys to
 * one establishment return it twice.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import java.util.List;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

/**
 * The establishments of a sampler: those of an entity type that the sampler's keys of one kind
 * (UserKeyBeans.SAMPLER_KEY_...) point to.
 */
public class ThuitEnterpriseDaoImpl extends EnterpriseDaoImpl {

    public ThuitEnterpriseDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Also filters on sub_type. Each Long is bound as its decimal string.
     */
    public List<EnterpriseBeans> findByEntityType(Environment pEnvironment, Long pEntityType, Long pSubType, String pSamplerPK, Long pKey) throws DaoException {
        return select(EnterpriseBeans.class, "SELECT e._id, e.json FROM enterprise e JOIN user_key k ON k.data_id = e.server_pk"
                        + " WHERE e.entity_type = ? AND e.sub_type = ? AND k.user_pk = ? AND k.form_field_id = ? ORDER BY e._id",
                String.valueOf(pEntityType), String.valueOf(pSubType), pSamplerPK, String.valueOf(pKey));
    }

    /**
     * The same join without the sub_type filter, so every sub type of the entity type is returned.
     */
    public List<EnterpriseBeans> findByEntityType(Environment pEnvironment, Long pEntityType, String pSamplerPK, Long pKey) throws DaoException {
        return select(EnterpriseBeans.class, "SELECT e._id, e.json FROM enterprise e JOIN user_key k ON k.data_id = e.server_pk"
                        + " WHERE e.entity_type = ? AND k.user_pk = ? AND k.form_field_id = ? ORDER BY e._id",
                String.valueOf(pEntityType), pSamplerPK, String.valueOf(pKey));
    }
}
