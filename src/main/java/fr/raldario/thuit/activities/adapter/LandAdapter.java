/*
 * Lists the countries that LandDaoImpl finds for the given environment, each labelled by its own
 * label. Positions can be looked up by server id through the inherited lookup.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;

import fr.raldario.core.beans.LandBeans;
import fr.raldario.core.dao.sql.LandDaoImpl;
import fr.raldario.thuit.environment.Environment;

/**
 * The countries.
 */
public class LandAdapter extends LabelAdapter<LandBeans> {

    public LandAdapter(Context context, Environment environment) {
        // Passes false as withEmptyFirst.
        this(context, environment, false);
    }

    public LandAdapter(Context context, Environment environment, boolean withEmptyFirst) {
        super(context, environment, withEmptyFirst);
        // Loaded once, in the constructor; nothing in this class reloads them.
        mItems = new LandDaoImpl(context).find(environment);
    }

    @Override
    protected String getLabel(LandBeans item) {
        return item.getLabel();
    }

    public int getPosition(Long serverId) {
        // Uses the inherited lookup with the server id as the key of each item.
        return getPosition(serverId, LandBeans::getServerId);
    }
}
