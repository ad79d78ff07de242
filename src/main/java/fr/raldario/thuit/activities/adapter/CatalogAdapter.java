package fr.raldario.thuit.activities.adapter;

import android.content.Context;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.thuit.environment.Environment;

/**
 * The entries of one catalog type.
 */
public class CatalogAdapter extends LabelAdapter<CatalogBeans> {

    public CatalogAdapter(Context context, Environment environment, Long catalogType) {
        this(context, environment, catalogType, false);
    }

    public CatalogAdapter(Context context, Environment environment, Long catalogType, boolean withEmptyFirst) {
        super(context, environment, withEmptyFirst);
        mItems = new CatalogDaoImpl(context).findByType(environment, catalogType);
    }

    @Override
    protected String getLabel(CatalogBeans item) {
        return item.getLabel();
    }

    public int getPosition(Long serverId) {
        return getPosition(serverId, CatalogBeans::getServerId);
    }

    public int getPosition(String serverPK) {
        return getPosition(serverPK, CatalogBeans::getServerPK);
    }
}
