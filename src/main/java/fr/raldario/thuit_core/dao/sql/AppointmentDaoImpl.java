package fr.raldario.thuit_core.dao.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractSqlDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.JsonMapper;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

/**
 * The appointments kept locally: those of the sampler's days and the records being filled in or
 * waiting to be sent. An appointment's device results and barcodes are stored with it, in their
 * own tables, for the lookups by kit and by number.
 */
public class AppointmentDaoImpl extends AbstractSqlDao<AppointmentBeans> {

    /**
     * Which sections to list; none listed means all.
     */
    public static class AppointmentFilter {
        public Collection<AppointmentBeans.Section> sections = new LinkedHashSet<>();
    }

    public AppointmentDaoImpl(Context pContext) {
        super(pContext, "appointment", AppointmentBeans.class);
    }

    @Override
    protected void putColumns(ContentValues pValues, AppointmentBeans pBean) {
        pValues.put("server_pk", pBean.getServerPK());
        pValues.put("sampler_pk", pBean.getSamplerPK());
        pValues.put("office_pk", pBean.getOfficePK());
        pValues.put("date", pBean.getDate() != null ? pBean.getDate().getTime() : null);
        pValues.put("date_sample", pBean.getDateSample() != null ? pBean.getDateSample().getTime() : null);
        pValues.put("section", pBean.getSection() != null ? pBean.getSection().name() : null);
        pValues.put("status", pBean.getStatus() != null ? pBean.getStatus().name() : null);
        pValues.put("over", pBean.isOver());
        pValues.put("qrcode_origin", pBean.getQrcodeOrigin());
    }

    @Override
    protected int getId(AppointmentBeans pBean) {
        return pBean.getId();
    }

    @Override
    protected void setId(AppointmentBeans pBean, int pId) {
        pBean.setId(pId);
    }

    /**
     * Stores the appointment with its device results and barcodes.
     */
    @Override
    public AppointmentBeans save(Environment pEnvironment, AppointmentBeans pBean) throws DaoException {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            super.save(pEnvironment, pBean);
            String[] id = {pBean.getPK()};
            database.delete("dmdiv_result", "appointment_id = ?", id);
            database.delete("barcode", "appointment_id = ?", id);
            DmdivResultDaoImpl dmdivResultDao = new DmdivResultDaoImpl(mContext);
            for (DmdivResultBeans result : pBean.getDmdivResultList()) {
                ContentValues values = new ContentValues();
                dmdivResultDao.putColumns(values, result);
                insert(database, "dmdiv_result", values, pBean, result);
            }
            BarCodeDaoImpl barCodeDao = new BarCodeDaoImpl(mContext);
            for (BarCodeBeans barCode : pBean.getBarcodeList()) {
                ContentValues values = new ContentValues();
                barCodeDao.putColumns(values, barCode);
                insert(database, "barcode", values, pBean, barCode);
            }
            database.setTransactionSuccessful();
            return pBean;
        } catch (SQLException | IOException e) {
            throw new DaoException(e);
        } finally {
            database.endTransaction();
        }
    }

    private static void insert(SQLiteDatabase pDatabase, String pTable, ContentValues pValues, AppointmentBeans pAppointment, Object pBean) throws IOException {
        pValues.put("appointment_id", pAppointment.getId());
        pValues.put("json", JsonMapper.MAPPER.writeValueAsString(pBean));
        pDatabase.insertOrThrow(pTable, null, pValues);
    }

    /**
     * @param pPK the local id, as given by AppointmentBeans.getPK
     */
    public AppointmentBeans find(Environment pEnvironment, String pPK) throws DaoException {
        return first(query("WHERE _id = ?", pPK));
    }

    /**
     * @return the finished records that are not yet synchronized with the server
     */
    public List<AppointmentBeans> findNotSync(Environment pEnvironment) throws DaoException {
        return query("WHERE over = 1 AND (status IS NULL OR status <> ?) ORDER BY _id", AppointmentBeans.Status.SYNCHRONIZED.name());
    }

    public List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerPK, String pOfficePK, AppointmentFilter pFilter) throws DaoException {
        return findBySampler(pEnvironment, pSamplerPK, pOfficePK, null, pFilter);
    }

    /**
     * @param pOfficePK the sampling office, or null for all
     * @param pDay      a time of the day (in the device's time zone) whose appointments are wanted, or null for all days
     */
    public List<AppointmentBeans> findBySampler(Environment pEnvironment, String pSamplerPK, String pOfficePK, Date pDay,
                                                AppointmentFilter pFilter) throws DaoException {
        StringBuilder where = new StringBuilder("WHERE sampler_pk = ?");
        List<String> args = new ArrayList<>();
        args.add(pSamplerPK);
        if (pOfficePK != null) {
            where.append(" AND office_pk = ?");
            args.add(pOfficePK);
        }
        if (pDay != null) {
            Calendar day = Calendar.getInstance();
            day.setTime(pDay);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            where.append(" AND date >= ? AND date < ?");
            args.add(String.valueOf(day.getTimeInMillis()));
            day.add(Calendar.DAY_OF_MONTH, 1);
            args.add(String.valueOf(day.getTimeInMillis()));
        }
        if (pFilter != null && !pFilter.sections.isEmpty()) {
            where.append(" AND section IN (").append(String.join(", ", Collections.nCopies(pFilter.sections.size(), "?"))).append(")");
            for (AppointmentBeans.Section section : pFilter.sections) {
                args.add(section.name());
            }
        }
        return query(where.append(" ORDER BY date, _id").toString(), args.toArray(new String[0]));
    }

    /**
     * @return the sampler's pNumber latest samples, latest first
     */
    public List<AppointmentBeans> findLast(Environment pEnvironment, String pSamplerPK, int pNumber) throws DaoException {
        return query("WHERE sampler_pk = ? AND date_sample IS NOT NULL ORDER BY date_sample DESC LIMIT CAST(? AS INTEGER)", pSamplerPK, String.valueOf(pNumber));
    }

    /**
     * @return the appointment holding the result of that device and product (a rapid test kit), or null
     */
    public AppointmentBeans findByDmdivResult(Environment pEnvironment, Long pDmdivId, String pProductExternalPk) throws DaoException {
        return first(select(AppointmentBeans.class, "SELECT a._id, a.json FROM appointment a JOIN dmdiv_result d ON d.appointment_id = a._id"
                + " WHERE d.dmdiv_id = ? AND d.product_external_pk = ? ORDER BY a._id DESC", String.valueOf(pDmdivId), pProductExternalPk));
    }

    /**
     * @return the latest appointment made from that pre-registration QR code, or null
     */
    public AppointmentBeans findByFastcovidHash(Environment pEnvironment, String pQrcode) throws DaoException {
        return first(query("WHERE qrcode_origin = ? ORDER BY _id DESC", pQrcode));
    }
}
