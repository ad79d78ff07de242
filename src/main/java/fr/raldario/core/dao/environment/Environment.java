package fr.raldario.core.dao.environment;

import java.io.Serializable;

import fr.raldario.core.beans.UserBeans;

/**
 * What the DAOs need of the running session: the laboratory server's address, the logged-in user
 * with the credentials sent to the server, and the laboratory's parameters.
 */
public interface Environment extends Serializable {

    /**
     * Root of the server's REST API, appended to getUrl().
     */
    String API = "/cxf/6.0/";

    String getUrl();

    String getClient();

    String getLogin();

    String getPassword();

    UserBeans getUser();

    Serializable getParams();
}
