/*
 * Binds each DmdivResultBeans of the given list to a two-line row. The top line names the analysis
 * and the bottom line shows the first result value. Both lookups query the local database through
 * BiologyAnalysisDaoImpl and CatalogDaoImpl on every bind. setActiveTrod repaints all rows so that
 * only the row matching that analysis is bold. A tap reports the row position to the
 * SelectedListener when one is set.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

import java.util.List;

/**
 * Rapid test results: the analysis, then its value (a catalog id of type 10 shows its label). The
 * record's own rapid test is in bold.
 */
public class TrodAdapter extends RecyclerView.Adapter<TrodAdapter.TrodViewHolder> {

    private final Context mContext;
    private final Environment mEnvironment;
    /**
     * The caller's list is held by reference, not copied, so changes to it show only after a
     * notify call.
     */
    private final List<DmdivResultBeans> mTrods;
    /**
     * Compared with equals against each row's looked-up analysis; while it is null, no row is
     * bold.
     */
    private BiologyAnalysisBeans mActiveTrod;
    private SelectedListener mSelectedListener;

    public TrodAdapter(Context context, Environment environment, List<DmdivResultBeans> trods) {
        mContext = context;
        mEnvironment = environment;
        mTrods = trods;
    }

    public void setActiveTrod(BiologyAnalysisBeans activeTrod) {
        mActiveTrod = activeTrod;
        notifyDataSetChanged();
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    @NonNull
    @Override
    public TrodViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrodViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final TrodViewHolder holder, int position) {
        final DmdivResultBeans trod = mTrods.get(position);
        // With no analysis id there is no lookup, and the label falls back to the DMDIV analysis
        // code.
        final BiologyAnalysisBeans analysis = trod.getAnalysisId() == null ? null
                : new BiologyAnalysisDaoImpl(mContext).findByServerPK(mEnvironment, trod.getAnalysisId().toString());
        holder.label.setText(analysis != null ? analysis.getLabel() : trod.getDmdivAnalysisCode());
        // Bold needs both a found analysis and equality with mActiveTrod, so a row whose analysis
        // is missing locally is never bold.
        holder.label.setTypeface(null, analysis != null && analysis.equals(mActiveTrod) ? Typeface.BOLD : Typeface.NORMAL);
        String value = trod.getResultValue1();
        // Integer.valueOf(10).equals accepts a null result type, which just skips the catalog
        // lookup.
        if (Integer.valueOf(10).equals(trod.getResultType1())) {
            final CatalogBeans catalog = new CatalogDaoImpl(mContext).findByPK(mEnvironment, value);
            // If no catalog entry matches, the raw stored value is shown.
            value = catalog != null ? catalog.getLabel() : value;
        }
        holder.value.setText(value);
        holder.itemView.setOnClickListener(v -> {
            if (mSelectedListener != null) {
                // The position is read at click time rather than captured at bind, so it follows
                // moved items. It is NO_POSITION (-1) if the row has been removed.
                mSelectedListener.onSelectedItem(mContext, mEnvironment, v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTrods.size();
    }

    static class TrodViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        TrodViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(android.R.id.text1);
            value = itemView.findViewById(android.R.id.text2);
        }
    }
}
