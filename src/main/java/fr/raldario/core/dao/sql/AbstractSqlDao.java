package fr.raldario.core.dao.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.JsonMapper;

/**
 * Base of the local DAOs: one table of DatabaseHelper, whose rows hold a bean as JSON beside the
 * columns that putColumns fills. Database and JSON failures become DaoExceptions.
 */
public abstract class AbstractSqlDao<T> {

    protected final Context mContext;

    private final String mTable;

    private final Class<T> mClass;

    protected AbstractSqlDao(Context pContext, String pTable, Class<T> pClass) {
        mContext = pContext;
        mTable = pTable;
        mClass = pClass;
    }

    /**
     * Puts the bean's server PK, when the table has one, and the columns the queries use.
     */
    protected abstract void putColumns(ContentValues pValues, T pBean);

    /**
     * @return the local id of beans that have one, 0 when not stored yet
     */
    protected int getId(T pBean) {
        return 0;
    }

    protected void setId(T pBean, int pId) {
    }

    protected SQLiteDatabase getDatabase() {
        return DatabaseHelper.getDatabase(mContext);
    }

    /**
     * Stores the bean: its row, found by local id and then by server PK, is replaced, or a row is
     * added. The bean gets the row's id.
     */
    public T save(Environment pEnvironment, T pBean) throws DaoException {
        try {
            ContentValues values = new ContentValues();
            putColumns(values, pBean);
            values.put("json", JsonMapper.MAPPER.writeValueAsString(pBean));
            SQLiteDatabase database = getDatabase();
            long id = getId(pBean);
            if (id == 0 && values.getAsString("server_pk") != null) {
                id = DatabaseUtils.longForQuery(database, "SELECT ifnull(max(_id), 0) FROM " + mTable + " WHERE server_pk = ?",
                        new String[]{values.getAsString("server_pk")});
            }
            if (id == 0 || database.update(mTable, values, "_id = ?", new String[]{Long.toString(id)}) == 0) {
                id = database.insertOrThrow(mTable, null, values);
            }
            setId(pBean, (int) id);
            return pBean;
        } catch (SQLException | IOException e) {
            throw new DaoException(e);
        }
    }

    public T update(Environment pEnvironment, T pBean) throws DaoException {
        return save(pEnvironment, pBean);
    }

    /**
     * Stores the beans (the server's), each matched on its server PK, in one transaction.
     */
    public List<T> saveByServerPK(Environment pEnvironment, List<T> pBeans) throws DaoException {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();
        try {
            for (T bean : pBeans) {
                save(pEnvironment, bean);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return pBeans;
    }

    /**
     * @param pClauses what follows "SELECT _id, json FROM table": WHERE, ORDER BY, LIMIT
     */
    protected List<T> query(String pClauses, String... pArgs) throws DaoException {
        return select(mClass, "SELECT _id, json FROM " + mTable + " " + pClauses, pArgs);
    }

    /**
     * Reads the beans of a query whose first two columns are a row's _id and json.
     */
    @SuppressWarnings("unchecked")
    protected <E> List<E> select(Class<E> pClass, String pSql, String... pArgs) throws DaoException {
        try (Cursor cursor = getDatabase().rawQuery(pSql, pArgs)) {
            List<E> beans = new ArrayList<>();
            while (cursor.moveToNext()) {
                E bean = JsonMapper.MAPPER.readValue(cursor.getString(1), pClass);
                setId((T) bean, cursor.getInt(0));
                beans.add(bean);
            }
            return beans;
        } catch (SQLException | IOException e) {
            throw new DaoException(e);
        }
    }

    protected static <E> E first(List<E> pBeans) {
        return pBeans.isEmpty() ? null : pBeans.get(0);
    }
}
