package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import fr.raldario.slc_med_core.beans.CityDoctorBeans;
import fr.raldario.slc_med_core.dao.sql.CityDoctorDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests the city doctors whose name and first name start with what the two fields hold, so
 * either field narrows the other's suggestions.
 */
public class DoctorAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final Environment mEnvironment;
    private final AppCompatAutoCompleteTextView mLastName;
    private final AppCompatAutoCompleteTextView mFirstName;
    private List<CityDoctorBeans> mDoctors = new ArrayList<>();

    public DoctorAdapter(Context context, Environment environment, AppCompatAutoCompleteTextView lastName, AppCompatAutoCompleteTextView firstName) {
        mContext = context;
        mEnvironment = environment;
        mLastName = lastName;
        mFirstName = firstName;
    }

    @Override
    public int getCount() {
        return mDoctors.size();
    }

    @Override
    public CityDoctorBeans getItem(int position) {
        return mDoctors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_spinner_label_left, parent, false);
        }
        final CityDoctorBeans doctor = getItem(position);
        ((TextView) convertView).setText(doctor.getName() + " " + (doctor.getFirstName() == null ? "" : doctor.getFirstName()));
        return convertView;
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
                mDoctors = (List<CityDoctorBeans>) results.values;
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
