package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.databinding.RowRenewablesPrescriptionsBinding;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AppointmentPrescriptionBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The patient's renewable prescriptions: the downloaded file (a PDF's first page, else the image)
 * and the end of validity. The record's main prescription shows the close icon.
 */
public class AppointmentRenewableAdapter extends RecyclerView.Adapter<AppointmentRenewableAdapter.RenewableViewHolder> {

    private final Context mContext;
    private final Environment mEnvironment;
    private List<PrescriptionBeans> mPrescriptions = new ArrayList<>();
    private SampleRecord mSampleRecord;
    private SelectedListener mSelectedListener;

    public AppointmentRenewableAdapter(Context context, Environment environment) {
        mContext = context;
        mEnvironment = environment;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        mSelectedListener = selectedListener;
    }

    public void setSampleRecord(SampleRecord sampleRecord) {
        mSampleRecord = sampleRecord;
        notifyDataSetChanged();
    }

    public void setPrescriptions(List<PrescriptionBeans> prescriptions) {
        mPrescriptions = prescriptions;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RenewableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RenewableViewHolder(RowRenewablesPrescriptionsBinding.inflate(LayoutInflater.from(mContext), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RenewableViewHolder holder, int position) {
        final PrescriptionBeans prescription = mPrescriptions.get(position);
        final RowRenewablesPrescriptionsBinding row = holder.binding;
        final EnclosureBeans enclosure = prescription.getEnclosure();
        final boolean pdf = enclosure.getOriginalFileName() != null && enclosure.getOriginalFileName().toLowerCase().endsWith(".pdf");
        row.rowRenewableImg.setImageDrawable(null);
        row.rowRenewablePdf.setImageDrawable(null);
        if (enclosure.getLink() != null) {
            final File file = new File(mContext.getFilesDir(), enclosure.getLink());
            if (pdf) {
                row.rowRenewablePdf.setFile(file);
            } else {
                row.rowRenewableImg.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }
        row.rowRenewablePdf.setVisibility(pdf ? View.VISIBLE : View.GONE);
        row.rowRenewableImg.setVisibility(pdf ? View.GONE : View.VISIBLE);
        row.rowValidity.setText(prescription.getEndDate() == null ? null
                : android.text.format.DateFormat.getDateFormat(mContext).format(prescription.getEndDate()));

        final AppointmentPrescriptionBeans main = mSampleRecord == null ? null : mSampleRecord.getAppointment().getMainPrescription();
        row.rowRenewableDelete.setVisibility(main != null && prescription.equals(main.getPrescription()) ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            if (mSelectedListener != null) {
                mSelectedListener.onSelectedItem(mContext, mEnvironment, v, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(v -> mSelectedListener != null
                && mSelectedListener.onLongPressItem(mContext, mEnvironment, v, holder.getAdapterPosition()));
        row.rowRenewableDelete.setOnClickListener(v -> holder.itemView.performClick());
    }

    @Override
    public int getItemCount() {
        return mPrescriptions.size();
    }

    static class RenewableViewHolder extends RecyclerView.ViewHolder {
        final RowRenewablesPrescriptionsBinding binding;

        RenewableViewHolder(RowRenewablesPrescriptionsBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
