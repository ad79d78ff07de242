/*
 * Writes a user's keys to the user_key table, one row per key with the user PK, form field id,
 * data id and the key's JSON. save runs in one transaction: it deletes the user's rows, then
 * inserts the current keys, so a failing insert or JSON write also undoes the delete and leaves
 * the old keys. Those failures surface as DaoException.
 */
package fr.raldario.core.dao.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.dao.utils.JsonMapper;

/**
 * Keeps a user's keys, which link the user to establishments, for the queries that join them.
 */
public class UserDaoImpl {

    private final Context mContext;

    public UserDaoImpl(Context pContext) {
        mContext = pContext;
    }

    /**
     * Replaces the stored keys of the user by its current ones.
     */
    public UserBeans save(Environment pEnvironment, UserBeans pUser) throws DaoException {
        SQLiteDatabase database = DatabaseHelper.getDatabase(mContext);
        database.beginTransaction();
        try {
            // Deleting first makes the save a replacement: keys the user no longer has disappear,
            // and saving twice adds no duplicates.
            database.delete("user_key", "user_pk = ?", new String[]{pUser.getServerPK()});
            for (UserKeyBeans key : pUser.getKeys()) {
                ContentValues values = new ContentValues();
                values.put("user_pk", pUser.getServerPK());
                values.put("form_field_id", key.getFormFieldId());
                // Written as text, matching the data_id TEXT column.
                values.put("data_id", String.valueOf(key.getDataId()));
                values.put("json", JsonMapper.MAPPER.writeValueAsString(key));
                database.insertOrThrow("user_key", null, values);
            }
            // Without this, the endTransaction in finally rolls back everything, the delete
            // included.
            database.setTransactionSuccessful();
            return pUser;
        } catch (SQLException | IOException e) {
            throw new DaoException(e);
        } finally {
            database.endTransaction();
        }
    }
}
