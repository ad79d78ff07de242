package fr.raldario.core.dao.rest;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.ListResponse;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * Sends and fetches the files of enclosures; the local copy of a file is under the application's
 * files directory, named by the enclosure's link.
 */
public class EnclosureDaoImpl extends AbstractDao {

    public EnclosureDaoImpl(Context pContext) {
        super(pContext);
    }

    /**
     * Sends the enclosure's file.
     *
     * @return the server's enclosure, with the same link, marked uploaded
     */
    public EnclosureBeans upload(final Environment pEnvironment, final EnclosureBeans pEnclosure) throws DaoException {
        return tryThis(() -> {
            File file = new File(mContext.getFilesDir(), pEnclosure.getLink());
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                input.readFully(bytes);
            } catch (IOException e) {
                throw new DaoException(e);
            }
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("name", pEnclosure.getOriginalFileName());
            ListResponse<EnclosureBeans> response = exchange(pEnvironment, HttpMethod.POST, "enclosure?name={name}", uriVariables, bytes);
            EnclosureBeans uploaded = response.getBeans().get(0);
            uploaded.setLink(pEnclosure.getLink());
            uploaded.setUploaded(true);
            return uploaded;
        });
    }

    /**
     * Fetches the enclosure's file from the server into a local file of its current name, which
     * becomes its link.
     */
    public EnclosureBeans download(final Environment pEnvironment, final EnclosureBeans pEnclosure) throws DaoException {
        return tryThis(() -> {
            Map<String, Object> uriVariables = new HashMap<>();
            uriVariables.put("name", pEnclosure.getCurrentFileName());
            byte[] bytes = exchange(pEnvironment, HttpMethod.GET, "enclosure/{name}", uriVariables, null, byte[].class);
            try (OutputStream output = new FileOutputStream(new File(mContext.getFilesDir(), pEnclosure.getCurrentFileName()))) {
                output.write(bytes);
            } catch (IOException e) {
                throw new DaoException(e);
            }
            pEnclosure.setLink(pEnclosure.getCurrentFileName());
            return pEnclosure;
        });
    }

    @Override
    protected ParameterizedTypeReference getClazz() {
        return new ParameterizedTypeReference<ListResponse<EnclosureBeans>>() {
        };
    }
}
