/*
 * Keeps two lists. mAnalysis is a sorted copy of what setAnalysis receives, and mFiltered is what
 * the rows show. The filter scans mAnalysis off the main thread and publishes its list on the main
 * thread. setAnalysis resets mFiltered to the whole list, which drops any filter in force. A
 * header id is the uppercased first character of the label, so the sort groups each section
 * together.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The catalogue in alphabetical order, one section per initial, filtered by a text found in the
 * label, the code or the LOINC code.
 */
public class LexiqueBioAnalysisAdapter extends BioAnalysisAdapter implements Filterable {

    private List<BiologyAnalysisBeans> mAnalysis = new ArrayList<>();
    private List<BiologyAnalysisBeans> mFiltered = mAnalysis;

    public LexiqueBioAnalysisAdapter(Context context, Environment environment, AppointmentBeans appointment) {
        super(context, environment, appointment);
    }

    public void setAnalysis(List<BiologyAnalysisBeans> analysis) {
        mAnalysis = new ArrayList<>(analysis);
        // Case-insensitive order, so "alpha" and "Beta" sort as A then B, matching the uppercased
        // headers.
        mAnalysis.sort((a, b) -> a.getLabel().compareToIgnoreCase(b.getLabel()));
        mFiltered = mAnalysis;
        notifyDataSetChanged();
    }

    @Override
    public BiologyAnalysisBeans getItem(int position) {
        return mFiltered.get(position);
    }

    @Override
    public int getItemCount() {
        return mFiltered.size();
    }

    @Override
    public long getHeaderId(int position) {
        // The char code is the header id: "glucose" gives 'G', which is 71, and getHeaderLabel
        // casts it back to a letter.
        return Character.toUpperCase(getItem(position).getLabel().charAt(0));
    }

    @Override
    protected String getHeaderLabel(int position) {
        return String.valueOf((char) getHeaderId(position));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null or empty text keeps every analysis, because contains("") is true.
                String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                List<BiologyAnalysisBeans> found = new ArrayList<>();
                for (BiologyAnalysisBeans bio : mAnalysis) {
                    // Label, code and LOINC code are joined by spaces, so a match can span two
                    // fields: "ose abc" matches label "Glucose" with code "ABC".
                    if ((bio.getLabel() + " " + bio.getCode() + " " + bio.getLoincCode()).toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(bio);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Rows show the filtered list until the next filter run or setAnalysis.
                mFiltered = (List<BiologyAnalysisBeans>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
