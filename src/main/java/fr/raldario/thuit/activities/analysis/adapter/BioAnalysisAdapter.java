/*
 * Shared row and header binding for the analysis pickers. Subclasses supply the rows through
 * getItem and getItemCount, and the sections through getHeaderId and getHeaderLabel. Each bind
 * checks the row against the appointment's current analysis list, so repainting after that list
 * changes updates the check marks. Taps and long presses reach the SelectedListener with the row's
 * binding position.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

/**
 * Analyses in sections under sticky headers. A row is checked when the appointment asks for its
 * analysis; its detail icon carries the analysis as tag for AnalysisPagerActivity.detailActivity.
 */
public abstract class BioAnalysisAdapter extends RecyclerView.Adapter<BioAnalysisAdapter.BioAnalysisViewHolder>
        implements StickyRecyclerHeadersAdapter<BioAnalysisAdapter.HeaderViewHolder> {

    protected final Context mContext;
    protected final Environment mEnvironment;
    /**
     * Held by reference, so each bind sees the analysis list as it is at that moment.
     */
    private final AppointmentBeans mAppointment;
    private SelectedListener mSelectedListener;

    protected BioAnalysisAdapter(Context context, Environment environment, AppointmentBeans appointment) {
        mContext = context;
        mEnvironment = environment;
        mAppointment = appointment;
    }

    /**
     * Indexed by adapter position; subclasses keep it consistent with getItemCount and
     * getHeaderId.
     */
    public abstract BiologyAnalysisBeans getItem(int position);

    /**
     * @return the title of the section of the row at that position
     */
    protected abstract String getHeaderLabel(int position);

    public void setSelectedListener(SelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    @NonNull
    @Override
    public BioAnalysisViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BioAnalysisViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_analysis, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final BioAnalysisViewHolder holder, int position) {
        final BiologyAnalysisBeans bio = getItem(position);
        holder.label.setText(bio.getLabel());
        // Example: code "ABC" with LOINC "1234-5" shows "ABC (1234-5)"; without a LOINC code it
        // shows "ABC".
        holder.code.setText(bio.getLoincCode() != null ? String.format("%s (%s)", bio.getCode(), bio.getLoincCode()) : bio.getCode());
        boolean selected = false;
        // Compares server keys over the whole list on each bind; the loop does not stop early, but
        // |= keeps the flag true once a match is found.
        for (AnalysisBeans analysis : mAppointment.getAnalysisList()) {
            selected |= bio.getServerPK().equals(analysis.getAnalysisPK());
        }
        // INVISIBLE rather than GONE keeps the row layout the same whether or not it is checked.
        holder.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // Rebinding overwrites the tag, so a recycled view carries the analysis it currently
        // shows.
        holder.detail.setTag(bio);
        holder.itemView.setOnClickListener(v -> {
            if (mSelectedListener != null) {
                // Binding position is relative to this adapter and is read at click time.
                mSelectedListener.onSelectedItem(mContext, mEnvironment, v, holder.getBindingAdapterPosition());
            }
        });
        // The long press counts as consumed only when a listener exists and returns true;
        // otherwise the default handling runs.
        holder.itemView.setOnLongClickListener(v -> mSelectedListener != null
                && mSelectedListener.onLongPressItem(mContext, mEnvironment, v, holder.getBindingAdapterPosition()));
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_header_analysis, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(getHeaderLabel(position));
    }

    public static class BioAnalysisViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView code;
        final ImageView check;
        final ImageView detail;

        BioAnalysisViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.row_analysis_label);
            code = itemView.findViewById(R.id.row_analysis_code);
            check = itemView.findViewById(R.id.row_analysis_check);
            detail = itemView.findViewById(R.id.row_analysis_detail);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
