/*
 * Keeps sample barcodes in the barcode table, writing their number and type_pk columns through the
 * base DAO's putColumns hook. It also counts the stored rows that match one number and type with a
 * direct SQL count.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.BarCodeBeans;

/**
 * The sample barcodes of the stored appointments; AppointmentDaoImpl writes them with their appointment.
 */
public class BarCodeDaoImpl extends AbstractSqlDao<BarCodeBeans> {

    public BarCodeDaoImpl(Context pContext) {
        super(pContext, "barcode", BarCodeBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, BarCodeBeans pBean) {
        pValues.put("number", pBean.getNumber());
        pValues.put("type_pk", pBean.getTypePK());
    }

    /**
     * @return how many stored barcodes of that type have that number
     */
    public int count(Environment pEnvironment, String pNumber, String pTypePK) throws DaoException {
        try {
            // count(*) comes back as a long and is narrowed to int. A number and type with no
            // stored row gives 0. Both values are bound as parameters rather than joined into the
            // SQL.
            return (int) DatabaseUtils.longForQuery(getDatabase(), "SELECT count(*) FROM barcode WHERE number = ? AND type_pk = ?",
                    new String[]{pNumber, pTypePK});
        } catch (SQLException e) {
            // The SQLException is wrapped, so callers only deal with DaoException.
            throw new DaoException(e);
        }
    }
}
