package fr.raldario.slc_med_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;

import java.util.List;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.CityDoctorBeans;

/**
 * The doctors practising in town, kept locally.
 */
public class CityDoctorDaoImpl extends AbstractSqlDao<CityDoctorBeans> {

    public CityDoctorDaoImpl(Context pContext) {
        super(pContext, "city_doctor", CityDoctorBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, CityDoctorBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("name", pBean.getName());
        pValues.put("first_name", pBean.getFirstName());
    }

    /**
     * @return the doctors whose name and first name start with those given, ignoring case, by name
     */
    public List<CityDoctorBeans> findByName(Environment pEnvironment, String pName, String pFirstName) throws DaoException {
        return query("WHERE name LIKE ? AND ifnull(first_name, '') LIKE ? ORDER BY name, first_name",
                pName + "%", pFirstName + "%");
    }
}
