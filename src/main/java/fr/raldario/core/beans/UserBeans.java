package fr.raldario.core.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user of the application, with the keys that link it to establishments and settings.
 */
public class UserBeans implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serverPK;
    private List<UserKeyBeans> keys = new ArrayList<>();

    public String getServerPK() {
        return serverPK;
    }

    public List<UserKeyBeans> getKeys() {
        return keys;
    }
}
