package fr.raldario.thuit.sync;

import android.content.Context;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.rest.EnclosureDaoImpl;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;

/**
 * Sends an enclosure's file (under getFilesDir(), named by its link) to the server, in the
 * background; the result is the file's name on the server.
 */
public class FileSync extends PadAsyncTask<EnclosureBeans, Void, String> {

    public FileSync(Context context, Environment environment) {
        super(context, environment);
    }

    @Override
    protected String doIt(EnclosureBeans... enclosures) throws DaoException, LoginException, UpdateException, ResetException {
        return new EnclosureDaoImpl(getContext()).upload(getEnvironment(), enclosures[0]).getCurrentFileName();
    }
}
