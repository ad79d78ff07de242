package fr.raldario.thuit.activities.adapter;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.environment.Environment;

import java.util.Collection;

/**
 * The sampler's deposits; position 0 is none.
 */
public class CollectorAdapter extends EnterpriseAdapter {

    public CollectorAdapter(Context context, Environment environment) {
        super(context, environment, true);
    }

    public void setCollectors(Collection<EnterpriseBeans> enterprises) {
        setEnterprises(enterprises);
    }

    public Collection<EnterpriseBeans> getCollectors() {
        return mItems;
    }
}
