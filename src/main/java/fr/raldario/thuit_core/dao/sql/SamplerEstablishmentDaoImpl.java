/*
 * Keeps samplers' settings in the sampler_establishment table, written with server_pk and
 * establishment_sample_id, and looks one up by its establishment sample id.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;

/**
 * The samplers' settings of each sampling office, kept locally.
 */
public class SamplerEstablishmentDaoImpl extends AbstractSqlDao<SamplerEstablishmentBeans> {

    public SamplerEstablishmentDaoImpl(Context pContext) {
        super(pContext, "sampler_establishment", SamplerEstablishmentBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, SamplerEstablishmentBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("establishment_sample_id", pBean.getEstablishmentSampleId());
    }

    public SamplerEstablishmentBeans findByEstablishmentSample(Environment pEnvironment, Long pEstablishmentSampleId) throws DaoException {
        // first() takes the first row the query gives. With no ORDER BY, SQLite decides which row
        // comes first when several share the id.
        return first(query("WHERE establishment_sample_id = ?", String.valueOf(pEstablishmentSampleId)));
    }
}
