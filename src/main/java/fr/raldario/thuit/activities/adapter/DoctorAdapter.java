package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl;
import fr.raldario.thuit.environment.Environment;

import java.util.List;

/**
 * Suggests the city doctors whose name and first name start with what the two fields hold, so
 * either field narrows the other's suggestions.
 */
public class DoctorAdapter extends LabelAdapter<CityDoctorBeans> implements Filterable {

    private final AppCompatAutoCompleteTextView mLastName;
    private final AppCompatAutoCompleteTextView mFirstName;

    public DoctorAdapter(Context context, Environment environment, AppCompatAutoCompleteTextView lastName, AppCompatAutoCompleteTextView firstName) {
        super(context, environment, false);
        mLastName = lastName;
        mFirstName = firstName;
    }

    @Override
    protected String getLabel(CityDoctorBeans doctor) {
        return doctor.getName() + " " + (doctor.getFirstName() == null ? "" : doctor.getFirstName());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                final List<CityDoctorBeans> doctors = new CityDoctorDaoImpl(mContext).findByName(mEnvironment,
                        mLastName.getText().toString().trim(), mFirstName.getText().toString().trim());
                results.values = doctors;
                results.count = doctors.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mItems = (List<CityDoctorBeans>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                final CityDoctorBeans doctor = (CityDoctorBeans) resultValue;
                final String text = mFirstName.hasFocus() ? doctor.getFirstName() : doctor.getName();
                return text == null ? "" : text;
            }
        };
    }
}
