/*
 * Holds the session state that the DAOs read through Environment, filled by the setters and read
 * by the overridden getters. getUrl builds the address anew on each call from the URL format and
 * the client, so setUrl and setClient may come in either order, as long as both come before the
 * first getUrl. Every other getter returns its field exactly as it was last set, or null before
 * that.
 */
package fr.raldario.core.dao.environment;

import java.io.Serializable;

import fr.raldario.core.beans.UserBeans;

/**
 * Holds the session: the server address as a format with one %s for the client (the laboratory's
 * short name), the user, the credentials and the laboratory's parameters.
 */
public abstract class AbstractEnvironment implements Environment {

    private static final long serialVersionUID = 1L;

    protected String mUrl;
    protected String mClient;
    private String mLogin;
    private String mPassword;
    private UserBeans mUser;
    private Serializable mParams;

    @Override
    public String getUrl() {
        // The single %s of mUrl is replaced by mClient at each call: for a format "%s.lab" and
        // client "abc" the result is "abc.lab". A null client yields the text "null", and a null
        // mUrl makes String.format throw NullPointerException.
        return String.format(mUrl, mClient);
    }

    public void setUrl(String pUrl) {
        mUrl = pUrl;
    }

    @Override
    public String getClient() {
        return mClient;
    }

    public void setClient(String pClient) {
        mClient = pClient;
    }

    @Override
    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String pLogin) {
        mLogin = pLogin;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String pPassword) {
        mPassword = pPassword;
    }

    @Override
    public UserBeans getUser() {
        return mUser;
    }

    public void setUser(UserBeans pUser) {
        mUser = pUser;
    }

    @Override
    public Serializable getParams() {
        return mParams;
    }

    public void setParams(Serializable pParams) {
        mParams = pParams;
    }
}
