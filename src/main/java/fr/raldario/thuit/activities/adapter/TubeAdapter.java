/*
 * Builds mShown from the record's appointment. Each analysis, either embedded or looked up by its
 * server key, contributes its tubes. A tube is kept when it is still open, not already taken and,
 * if a filter list was given, present in that list. The constructor calls setSampleRecord, and
 * calling it again rebuilds the list and repaints. Rows look up their barcode in the current
 * record at bind time. A tap passes the adapter position to the SelectedListener, which getItem
 * maps back to a tube.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.slc_med_core.beans.BiologicalAnalysisTubeBeans;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.beans.TubeBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;

import java.util.ArrayList;
import java.util.List;

/**
 * The tubes the record's analyses need, one row each. With a tube list, only its tubes are shown;
 * without one (quantity mode), every open tube of the analyses is. A tube scanned into the record
 * shows its barcode.
 */
public class TubeAdapter extends RecyclerView.Adapter<TubeAdapter.TubeViewHolder> {

    private final Context mContext;
    private final Environment mEnvironment;
    /**
     * Optional filter matched by server key; null means every open tube is eligible.
     */
    private final List<TubeBeans> mTubes;
    private SampleRecord mSampleRecord;
    /**
     * Tubes in the order they are first met across the analyses, one per server key.
     */
    private List<TubeBeans> mShown = new ArrayList<>();
    private SelectedListener mSelectedListener;

    public TubeAdapter(Context context, Environment environment, List<TubeBeans> tubes, SampleRecord sampleRecord) {
        mContext = context;
        mEnvironment = environment;
        mTubes = tubes;
        setSampleRecord(sampleRecord);
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    public void setSampleRecord(SampleRecord sampleRecord) {
        mSampleRecord = sampleRecord;
        // Server keys already taken, so a tube shared by several analyses gives one row: analyses
        // A and B both using tube T yield a single T row.
        final List<String> shownPKs = new ArrayList<>();
        mShown = new ArrayList<>();
        for (AnalysisBeans analysisBeans : sampleRecord.getAppointment().getAnalysisList()) {
            BiologyAnalysisBeans analysis = analysisBeans.getAnalysis();
            if (analysis == null) {
                // The analysis is not embedded in the record, so it is fetched from the local
                // catalogue. If it is missing there too, it adds no tubes.
                analysis = new BiologyAnalysisDaoImpl(mContext).findByServerPK(mEnvironment, analysisBeans.getAnalysisPK());
            }
            for (BiologicalAnalysisTubeBeans analysisTube : analysis == null ? new ArrayList<BiologicalAnalysisTubeBeans>() : analysis.getTubeList()) {
                final TubeBeans tube = analysisTube.getTube();
                // A tube is skipped when getDateO() is set, when its key was already taken, or
                // when a filter list exists and does not hold it.
                if (tube.getDateO() == null && !shownPKs.contains(tube.getServerPK()) && (mTubes == null || contains(tube))) {
                    shownPKs.add(tube.getServerPK());
                    mShown.add(tube);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Linear scan comparing server keys rather than equals; it is only reached when mTubes is
     * non-null.
     */
    private boolean contains(TubeBeans tube) {
        for (TubeBeans listed : mTubes) {
            if (listed.getServerPK().equals(tube.getServerPK())) {
                return true;
            }
        }
        return false;
    }

    public TubeBeans getItem(int position) {
        return mShown.get(position);
    }

    /**
     * @return the barcode scanned for that tube, or null
     */
    public BarCodeBeans getBarCode(TubeBeans tube) {
        // The first barcode whose type key equals the tube's server key wins, and later ones are
        // ignored. The list is read from the current record, not cached.
        for (BarCodeBeans barCode : mSampleRecord.getAppointment().getBarcodeList()) {
            if (tube.getServerPK().equals(barCode.getTypePK())) {
                return barCode;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public TubeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TubeViewHolder(LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final TubeViewHolder holder, int position) {
        final BarCodeBeans barCode = getBarCode(mShown.get(position));
        // With no barcode the row shows only the tube label; with barcode 123456 on tube "EDTA" it
        // shows "EDTA : 123456".
        holder.label.setText(mShown.get(position).getLabel() + (barCode == null ? "" : " : " + barCode.getNumber()));
        holder.itemView.setOnClickListener(v -> {
            if (mSelectedListener != null) {
                // The position is read at click time, so it is NO_POSITION (-1) if the row was
                // removed.
                mSelectedListener.onSelectedItem(mContext, mEnvironment, v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mShown.size();
    }

    static class TubeViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        TubeViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(android.R.id.text1);
        }
    }
}
