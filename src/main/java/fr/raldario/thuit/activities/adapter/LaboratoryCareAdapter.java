/*
 * Wraps EnterpriseAdapter for laboratories and passes false to its constructor, where
 * PharmacyAdapter passes true. The setter and getter forward to the inherited setEnterprises and
 * mItems.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.environment.Environment;

import java.util.Collection;

/**
 * The sampler's laboratories.
 */
public class LaboratoryCareAdapter extends EnterpriseAdapter {

    public LaboratoryCareAdapter(Context context, Environment environment) {
        super(context, environment, false);
    }

    public void setLaboratories(Collection<EnterpriseBeans> enterprises) {
        setEnterprises(enterprises);
    }

    public Collection<EnterpriseBeans> getLaboratories() {
        // Returns the inherited mItems field itself, not a copy.
        return mItems;
    }
}
