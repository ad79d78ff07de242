/*
 * Wraps EnterpriseAdapter for pharmacies and, unlike LaboratoryCareAdapter, passes true to the
 * superclass. Its setter and getter forward to setEnterprises and the inherited mItems.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.thuit.environment.Environment;

import java.util.Collection;

/**
 * The sampler's pharmacies; position 0 is none.
 */
public class PharmacyAdapter extends EnterpriseAdapter {

    public PharmacyAdapter(Context context, Environment environment) {
        super(context, environment, true);
    }

    public void setPharmacies(Collection<EnterpriseBeans> enterprises) {
        setEnterprises(enterprises);
    }

    public Collection<EnterpriseBeans> getPharmacies() {
        return mItems;
    }
}
