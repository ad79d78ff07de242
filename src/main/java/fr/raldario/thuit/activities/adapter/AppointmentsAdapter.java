/*
 * Shows a day's appointments in a RecyclerView, grouped under collapsible section headers and
 * ordered by section, then status, then time. The list arrives through addAll, setAppointments or
 * refresh; each of these sorts it with AppointmentComparator and recounts how many appointments
 * each section holds. Those counts feed the header labels and header ids, while the per-section
 * expanded flags are read from SharedPreferences at construction and written back by toggle.
 * Running the filter reloads the list from the database for the stored date and filter. Row taps
 * and menu taps are passed on to the optional SelectedListener.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.util.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.RecyclerSectionAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppointmentsAdapter extends RecyclerSectionAdapter<AppointmentsAdapter.AppointmentHeaderViewHolder, AppointmentsAdapter.AppointmentViewHolder> implements Filterable {
    private static final String TAG = "fr.raldario";

    /**
     * Format for the preference key holding a section's expanded flag, filled with the enum
     * constant name, e.g. SAMPLE gives "section_SAMPLE".
     */
    private static final String PREF_TOGGLE_SECTION = "section_%1$s";

    private final Context mContext;
    private final Environment mEnvironment;
    private SelectedListener selectedListener;

    private List<AppointmentBeans> mAppointments;
    /**
     * Number of appointments per section, rebuilt from scratch by refreshSectionCount after every
     * change to the list; a section with no entry counts as zero.
     */
    private Map<AppointmentBeans.Section, Integer> mCountBySection = new EnumMap<>(AppointmentBeans.Section.class);
    /**
     * Expanded (true) or collapsed (false) state per section, mirrored in SharedPreferences so it
     * survives restarts.
     */
    private Map<AppointmentBeans.Section, Boolean> mSectionToggle = new EnumMap<>(AppointmentBeans.Section.class);
    /**
     * The filter and the date are only read when the filter reloads from the database, so changing
     * them has no effect until the next filter run.
     */
    private AppointmentDaoImpl.AppointmentFilter mAppointmentFilter;
    private Date mDate;

    /**
     * Created lazily by getFilter and reused afterwards.
     */
    private ArrayFilter mFilter;

    public AppointmentsAdapter(Context context, Environment environment, AppointmentDaoImpl.AppointmentFilter appointmentFilter, Date date) {
        this.mContext = context;
        this.mEnvironment = environment;
        this.mAppointments = new ArrayList<>();
        this.mAppointmentFilter = appointmentFilter;
        this.mDate = date;

        // Preferences are stored in a file named after the app_name string resource; toggle opens
        // the same file, so both must keep using this name.
        SharedPreferences preferences = context.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);

        // Every section gets an entry here, defaulting to true (expanded) when no preference was
        // saved yet, so mSectionToggle only lacks an entry for a null section.
        for (AppointmentBeans.Section section : AppointmentBeans.Section.values()) {
            this.mSectionToggle.put(section, preferences.getBoolean(String.format(PREF_TOGGLE_SECTION, section.name()), true));
        }
    }

    /**
     * Sorts the incoming list in place (the caller's list is reordered) and appends it after the
     * current items, so the whole list is only fully ordered when it was empty before, as it is
     * when the filter publishes.
     */
    public void addAll(List<AppointmentBeans> appointments) {
        Collections.sort(appointments, new AppointmentComparator());

        this.mAppointments.addAll(appointments);

        notifyDataSetChanged();

        refreshSectionCount();
    }

    /**
     * Only empties the list; the counts and the view are updated by the addAll that publishResults
     * calls right after.
     */
    public void clear() {
        this.mAppointments.clear();
    }

    /**
     * A null list is ignored. Otherwise the given list itself becomes the backing list after being
     * sorted in place; no notify call is made here, so callers must tell the view about the
     * change.
     */
    public void setAppointments(List<AppointmentBeans> appointments) {
        if (appointments != null) {
            Collections.sort(appointments, new AppointmentComparator());

            this.mAppointments = appointments;

            refreshSectionCount();
        }
    }

    /**
     * Used by the next filter run only; the current rows are not reloaded.
     */
    public void setDate(Date date) {
        this.mDate = date;
    }

    /**
     * Matches on id, not on object identity, so a fresh bean for an existing appointment replaces
     * the old one. After the swap the list is re-sorted and recounted, since a changed status or
     * section can move the row and change a header count.
     */
    public void refresh(AppointmentBeans beans) {
        for (AppointmentBeans item : mAppointments) {
            if (item.getId() == beans.getId()) {
                int oldPosition = mAppointments.indexOf(item);
                mAppointments.set(oldPosition, beans);

                Collections.sort(this.mAppointments, new AppointmentComparator());

                refreshSectionCount();

                int newPosition = mAppointments.indexOf(item);

                if (oldPosition == newPosition) {
                    notifyItemChanged(newPosition);
                } else {
                    notifyItemMoved(oldPosition, newPosition);
                    notifyItemChanged(oldPosition);
                    notifyItemChanged(newPosition);
                }

                return;
            }
        }

        // No appointment with this id was found: the bean is appended, the list is re-sorted, and
        // the insertion is reported at the bean's sorted index.
        this.mAppointments.add(beans);

        refreshSectionCount();

        Collections.sort(this.mAppointments, new AppointmentComparator());

        notifyItemInserted(mAppointments.indexOf(beans));
    }

    /**
     * Appointments with a null section are skipped, so they never appear in the counts and count()
     * returns 0 for them.
     */
    private void refreshSectionCount() {
        this.mCountBySection.clear();

        for (AppointmentBeans appointment : this.mAppointments) {
            if (appointment.getSection() == null) {
                continue;
            }

            Integer numberOfAppointmentInSection = this.mCountBySection.get(appointment.getSection());

            if (numberOfAppointmentInSection == null) {
                numberOfAppointmentInSection = 0;
            }

            this.mCountBySection.put(appointment.getSection(), numberOfAppointmentInSection + 1);
        }
    }

    /**
     * Read-only view over the list held at call time; it does not follow a later replacement by
     * setAppointments.
     */
    public List<AppointmentBeans> getList() {
        return Collections.unmodifiableList(this.mAppointments);
    }

    /**
     * Flips the section's flag (a missing entry becomes false, i.e. collapsed), saves it with
     * apply so the write happens in the background, and redraws everything because both the
     * headers and the rows of that section change.
     */
    public void toggle(AppointmentBeans.Section section) {
        Boolean toggle = this.mSectionToggle.get(section);

        toggle = toggle != null && !toggle;

        this.mSectionToggle.put(section, toggle);

        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
        preferences.edit().putBoolean(String.format(PREF_TOGGLE_SECTION, section.name()), toggle).apply();

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppointmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_appointments, parent, false);

        return new AppointmentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AppointmentViewHolder holder, int position) {
        // A null section has no flag, so its rows are always shown.
        final AppointmentBeans appointment = getItem(position);
        Boolean toggle = this.mSectionToggle.get(appointment.getSection());

        int visibility = toggle == null || toggle ? View.VISIBLE : View.GONE;

        // All child views are first set to the section's visibility; for an expanded section the
        // steps below then set the exact visibility of access, print status, urgent, fasting and
        // error for this appointment.
        holder.fasting.setVisibility(visibility);
        holder.menu.setVisibility(visibility);
        holder.name.setVisibility(visibility);
        holder.schedule.setVisibility(visibility);
        holder.sex.setVisibility(visibility);
        holder.urgent.setVisibility(visibility);
        holder.access.setVisibility(visibility);
        holder.status.setVisibility(visibility);
        holder.printStatus.setVisibility(visibility);
        holder.divider.setVisibility(visibility);
        holder.error.setVisibility(visibility);

        // In a collapsed section the row stays in the adapter but every child is gone, so nothing
        // else needs binding.
        if(toggle != null && !toggle) {
            return;
        }

        // Display patient sex
        PatientBeans patient = appointment.getPatient();

        // Only the codes "M", "F" and "I" set an icon; any other value or a null sex sets none.
        if (patient != null && patient.getSex() != null) {
            switch (patient.getSex()) {
                case "M":
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_m);
                    break;
                case "F":
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_f);
                    break;
                case "I":
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
                    break;
            }
        }

        // We display the patient name
        if (appointment.getPatient() != null) {
            holder.name.setText(patient.getName() + " " + patient.getFirstName());
        }

        // Looks for the user key whose form field is APPOINTMENT_SUBTITLE; the first match decides
        // what the second line of the row shows.
        LinkedList<UserKeyBeans> list = new LinkedList<>(mEnvironment.getUser().getKeys());
        UserKeyBeans userKey = null;

        for (UserKeyBeans key : list) {
            if (key.getFormFieldId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE)) {
                userKey = key;
                break;
            }
        }

        // With no such key, or with the hour option selected, the line shows a time; any other
        // option shows the patient's address.
        if (userKey == null || userKey.getDataId().equals(UserKeyBeans.APPOINTMENT_SUBTITLE_HOUR)) {
            // The platform time format follows the device's locale and 12/24-hour setting.
            DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext.getApplicationContext());

            //We display the hour of the sample if it is done or the hour of the appointment otherwise
            if (appointment.isOver() && appointment.getDateSample() != null) {
                holder.schedule.setText(df.format(appointment.getDateSample()));
            } else {
                holder.schedule.setText(df.format(appointment.getDate()));
            }
        } else {
            // We display the patient address
            holder.schedule.setText(GeocodingUtils.getAddress(appointment.getPatient()));
        }

        // The place line is shown only when the appointment has a place.
        if (appointment.getAppointmentPlace() != null) {
            holder.access.setVisibility(View.VISIBLE);
            holder.access.setText(appointment.getAppointmentPlace());
        } else {
            holder.access.setVisibility(View.GONE);
        }

        // Name and time share a colour chosen by the sync status: orange for unsynchronized, green
        // for synchronized, red for error, black for none or any other status; the status icon
        // follows the same choice.
        if (appointment.getStatus() == null) {
            holder.name.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.schedule.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.status.setImageResource(android.R.color.transparent);
        } else {
            switch (appointment.getStatus()) {
                case UNSYNCHRONIZED:
                    holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_orange_light));
                    holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_orange_light));
                    holder.status.setImageResource(R.drawable.ic_status_unsync_cell);
                    break;

                case SYNCHRONIZED:
                    holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
                    holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_green_light));
                    holder.status.setImageResource(R.drawable.ic_status_sync_cell);
                    break;

                case ERROR:
                    holder.name.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
                    holder.schedule.setTextColor(mContext.getResources().getColor(R.color.holo_red_light));
                    holder.status.setImageResource(R.drawable.ic_status_err_cell);
                    break;
                default:
                    holder.name.setTextColor(mContext.getResources().getColor(android.R.color.black));
                    holder.schedule.setTextColor(mContext.getResources().getColor(android.R.color.black));
                    holder.status.setImageResource(android.R.color.transparent);
                    break;

            }
        }

        // A null print status is handled as UNPRINTABLE, which uses INVISIBLE rather than GONE so
        // the icon keeps its space in the row.
        switch (appointment.getPrintStatus() != null ? appointment.getPrintStatus() : AppointmentBeans.PrintStatus.UNPRINTABLE) {
            case UNPRINTABLE:
                holder.printStatus.setVisibility(View.INVISIBLE);
                break;
            case PRINTABLE:
                holder.printStatus.setImageResource(R.drawable.ic_printable);
                holder.printStatus.setVisibility(View.VISIBLE);
                break;
            case PRINTED:
                holder.printStatus.setImageResource(R.drawable.ic_printed);
                holder.printStatus.setVisibility(View.VISIBLE);
                break;
        }

        // The position is read when the click happens, not when the row was bound, so it stays
        // right after rows have moved.
        holder.itemView.setOnClickListener(v -> {
            if (selectedListener != null) {
                selectedListener.onSelectedItem(mContext, mEnvironment, v, holder.getBindingAdapterPosition());
            }
        });

        // The menu icon reports the whole row view, not the icon, to onLongPressItem.
        holder.menu.setOnClickListener(v -> {
            if (selectedListener != null) {
                selectedListener.onLongPressItem(mContext, mEnvironment, holder.itemView, holder.getBindingAdapterPosition());
            }
        });

        // The combined urgent-and-fasting mode shows both the urgent and the fasting icon.
        if (CatalogDao.APPOINTMENT_MODE_URGENT.equals(appointment.getModeId()) ||
                CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId())) {
            holder.urgent.setVisibility(View.VISIBLE);
        } else {
            holder.urgent.setVisibility(View.GONE);
        }

        if (CatalogDao.APPOINTMENT_MODE_FASTING.equals(appointment.getModeId()) ||
                CatalogDao.APPOINTMENT_MODE_URGENT_AND_FASTING.equals(appointment.getModeId())) {
            holder.fasting.setVisibility(View.VISIBLE);
        } else {
            holder.fasting.setVisibility(View.GONE);
        }

        // The text is also reset when there is no message, so a recycled row does not keep an
        // earlier error.
        if (appointment.getErrorMessage() != null) {
            holder.error.setVisibility(View.VISIBLE);
            holder.error.setText(appointment.getErrorMessage());
        } else {
            holder.error.setVisibility(View.GONE);
            holder.error.setText(null);
        }

    }

    @Override
    public Filter getFilter() {
        // One filter instance is kept for the adapter's lifetime.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }

        return mFilter;
    }

    @Override
    public int getItemCount() {
        return this.mAppointments.size();
    }

    /**
     * Returns null for a position outside the list instead of throwing.
     */
    public AppointmentBeans getItem(int position) {
        return (position >= 0 && position < this.mAppointments.size()) ? this.mAppointments.get(position) : null;
    }

    /**
     * Uses equals on the beans, so the result depends on how AppointmentBeans defines equality; -1
     * when absent.
     */
    public int getPosition(AppointmentBeans item) {
        return this.mAppointments.indexOf(item);
    }

    /**
     * Rows with the same id share a header. The id mixes the section's size and its ordinal: 3
     * appointments in the section with ordinal 2 give 3 * 1000000 + 2 = 3000002. Since any
     * appointment with a section is counted at least once, 0 is returned only for rows without a
     * section, so they share one id. A size change gives the section a new id.
     */
    @Override
    public long getHeaderId(int position) {
        AppointmentBeans appointment = getItem(position);
        int count = count(appointment.getSection());

        return count == 0 ? count : count * 1000000 + appointment.getSection().ordinal();
    }

    @NonNull
    @Override
    public AppointmentHeaderViewHolder onCreateHeaderViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_header_appointments, parent, false);

        return new AppointmentHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(@NonNull AppointmentHeaderViewHolder viewHolder, int position) {
        // retrieve the appointment whose section the header shows
        AppointmentBeans appointment = getItem(position);

        // A row without a section gets an empty label and keeps whatever expand icon the holder
        // had.
        if (appointment.getSection() == null) {
            viewHolder.detail.setText("");

            return;
        }

        // Each section maps to a label resource that takes the section's count as its format
        // argument.
        int text = 0;

        switch (appointment.getSection()) {
            case PRE_REQUEST:
                text = R.string.appointments_label_pre_pad;
                break;
            case TODO_ESTABLISHMENT:
                text = R.string.appointments_label_appointment_establishment;
                break;
            case TODO_SAMPLER:
                text = R.string.appointments_label_appointment_sampler;
                break;
            case WAITING_SAMPLE:
                text = R.string.appointments_label_waiting_sample;
                break;
            case SAMPLE:
                text = R.string.appointments_label_sample;
                break;
        }

        int count = this.count(appointment.getSection());
        viewHolder.detail.setText(mContext.getString(text, count));

        // A collapsed section shows the expand-more icon, an expanded one shows expand-less.
        Boolean toggle = this.mSectionToggle.get(appointment.getSection());

        if (appointment.getSection() == null) {
            viewHolder.expandable.setImageResource(android.R.color.transparent);
        } else if (toggle != null && !toggle) {
            viewHolder.expandable.setImageResource(R.drawable.ic_expand_more);
        } else {
            viewHolder.expandable.setImageResource(R.drawable.ic_expand_less);
        }
    }

    /**
     * Wraps the map lookup so sections with no entry count as 0.
     */
    private int count(AppointmentBeans.Section section) {
        Integer count = this.mCountBySection.get(section);

        return count == null ? 0 : count;
    }

    public SelectedListener getSelectedListener() {
        return selectedListener;
    }

    public void setSelectedListener(SelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    /**
     * Reloads the sampler's appointments for the current date and filter
     * from the database and replaces the adapter content with them.
     */
    private class ArrayFilter extends Filter {
        /**
         * Runs off the main thread, as Filter does, and ignores the prefix: it always asks the
         * database for the sampler's appointments on mDate with mAppointmentFilter, passing the
         * office key only when an office is set.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            List<AppointmentBeans> list;

            try {
                list = new AppointmentDaoImpl(mContext).findBySampler(mEnvironment, mEnvironment.getSampler().getServerPK(), mEnvironment.getOffice() != null ? mEnvironment.getOffice().getServerPK() : null, mDate, mAppointmentFilter);
            } catch (DaoException e) {
                // A database failure yields an empty list, so the screen shows no rows instead of
                // crashing; the exception is reported to Crashlytics.
                list = new LinkedList<>();

                FirebaseCrashlytics.getInstance().recordException(e);
            }

            FilterResults results = new FilterResults();
            results.values = list;
            results.count = list.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            clear();

            addAll((List<AppointmentBeans>) results.values);
        }
    }

    class AppointmentComparator implements Comparator<AppointmentBeans> {

        @Override
        public int compare(AppointmentBeans a, AppointmentBeans b) {
            AppointmentBeans.Section sectionA = a.getSection();
            AppointmentBeans.Section sectionB = b.getSection();

            AppointmentBeans.Status statusA = a.getStatus();
            AppointmentBeans.Status statusB = b.getStatus();

            // Same section and status: both sample dates present compares those, otherwise the
            // appointment dates are compared, so getDate must not be null here.
            if (sectionA == sectionB && statusA == statusB) {
                if (a.getDateSample() != null && b.getDateSample() != null) {
                    return a.getDateSample().compareTo(b.getDateSample());
                }

                return a.getDate().compareTo(b.getDate());
            }

            // The checks run in priority order, so the first status either side has wins; e.g.
            // ERROR against SYNCHRONIZED returns -1 for the ERROR side at the first test.
            if (sectionA == sectionB) {
                // ERROR
                if (statusA == AppointmentBeans.Status.ERROR || statusB == AppointmentBeans.Status.ERROR) {
                    return statusA == AppointmentBeans.Status.ERROR ? -1 : 1;
                } else if (statusA == null || statusB == null) {
                    return statusA == null ? -1 : 1;
                } else if (statusA == AppointmentBeans.Status.UNSYNCHRONIZED || statusB == AppointmentBeans.Status.UNSYNCHRONIZED) {
                    return statusA == AppointmentBeans.Status.UNSYNCHRONIZED ? -1 : 1;
                } else if (statusA == AppointmentBeans.Status.SYNCHRONIZED || statusB == AppointmentBeans.Status.SYNCHRONIZED) {
                    return statusA == AppointmentBeans.Status.SYNCHRONIZED ? -1 : 1;
                } else if (statusA == AppointmentBeans.Status.TODO_SAMPLER || statusB == AppointmentBeans.Status.TODO_SAMPLER) {
                    return statusA == AppointmentBeans.Status.TODO_SAMPLER ? -1 : 1;
                } else if (statusA == AppointmentBeans.Status.TODO_ESTABLISHMENT || statusB == AppointmentBeans.Status.TODO_ESTABLISHMENT) {
                    return statusA == AppointmentBeans.Status.TODO_ESTABLISHMENT ? -1 : 1;
                } else if (statusA == AppointmentBeans.Status.COLLECTED || statusB == AppointmentBeans.Status.COLLECTED) {
                    return statusA == AppointmentBeans.Status.COLLECTED ? -1 : 1;
                }
            } else {
                // WAITING_SAMPLE
                if (sectionA == AppointmentBeans.Section.WAITING_SAMPLE || sectionB == AppointmentBeans.Section.WAITING_SAMPLE) {
                    return sectionA == AppointmentBeans.Section.WAITING_SAMPLE ? -1 : 1;
                }

                // TODO_SAMPLER
                if (sectionA == AppointmentBeans.Section.TODO_SAMPLER || sectionB == AppointmentBeans.Section.TODO_SAMPLER) {
                    return sectionA == AppointmentBeans.Section.TODO_SAMPLER ? -1 : 1;
                }

                // TODO_ESTABLISHMENT
                if (sectionA == AppointmentBeans.Section.TODO_ESTABLISHMENT || sectionB == AppointmentBeans.Section.TODO_ESTABLISHMENT) {
                    return sectionA == AppointmentBeans.Section.TODO_ESTABLISHMENT ? -1 : 1;
                }

                // PRE_REQUEST
                if (sectionA == AppointmentBeans.Section.PRE_REQUEST || sectionB == AppointmentBeans.Section.PRE_REQUEST) {
                    return sectionA == AppointmentBeans.Section.PRE_REQUEST ? -1 : 1;
                }

                // SAMPLE
                if (sectionA == AppointmentBeans.Section.SAMPLE || sectionB == AppointmentBeans.Section.SAMPLE) {
                    return sectionA == AppointmentBeans.Section.SAMPLE ? -1 : 1;
                }
            }

            // Reached only when neither value matches any case above, and the two are then treated
            // as equal.
            return 0;
        }
    }

    /**
     * Holds the row's child views, looked up once when the row layout is inflated so binding needs
     * no repeated findViewById calls.
     */
    class AppointmentViewHolder extends RecyclerView.ViewHolder {
        ImageView menu;
        ImageView urgent;
        ImageView sex;
        TextView name;
        ImageView fasting;
        TextView schedule;
        TextView access;
        ImageView status;
        ImageView printStatus;
        TextView error;
        View divider;

        public AppointmentViewHolder(@NonNull View itemView) {
            super(itemView);

            menu = itemView.findViewById(R.id.row_appointment_menu);
            urgent = itemView.findViewById(R.id.row_appointment_urgent);
            sex = itemView.findViewById(R.id.row_appointment_sex);
            name = itemView.findViewById(R.id.row_appointment_name);
            fasting = itemView.findViewById(R.id.row_appointment_fasting);
            schedule = itemView.findViewById(R.id.row_appointment_schedule);
            access = itemView.findViewById(R.id.row_appointment_access);
            status = itemView.findViewById(R.id.row_appointment_status);
            printStatus = itemView.findViewById(R.id.row_appointment_print_status);
            error = itemView.findViewById(R.id.row_appointment_error);
            divider = itemView.findViewById(R.id.row_appointment_divider);
        }
    }

    /**
     * Holds the section label and the expand or collapse icon of a header row.
     */
    class AppointmentHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView detail;
        ImageView expandable;

        public AppointmentHeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            detail = itemView.findViewById(R.id.row_header_appointment_label);
            expandable = itemView.findViewById(R.id.row_header_appointment_expandable);
        }
    }
}
