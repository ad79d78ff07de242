package fr.raldario.thuit.activities.adapter;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Enterprises shown by name, in the order given.
 */
public abstract class EnterpriseAdapter extends LabelAdapter<EnterpriseBeans> {

    protected EnterpriseAdapter(Context context, Environment environment, boolean withNoneFirst) {
        super(context, environment, withNoneFirst);
    }

    @Override
    protected String getLabel(EnterpriseBeans item) {
        return item.getName();
    }

    protected void setEnterprises(Collection<EnterpriseBeans> enterprises) {
        mItems = new ArrayList<>(enterprises);
        notifyDataSetChanged();
    }

    public int getPosition(String serverPK) {
        return getPosition(serverPK, EnterpriseBeans::getServerPK);
    }
}
