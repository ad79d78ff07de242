/*
 * Shows one patient as a header card inflated from view_patient. setPatient stores the bean,
 * colours the background by sex, fills the text rows, then invalidates and requests layout. Both
 * fill steps read the stored patient, so nothing is drawn from patient data until setPatient is
 * called. Rows with no data are set to GONE so the card shrinks around what remains. The edit icon
 * is shown when the view is enabled, and getEditIcon hands it to callers.
 */
package fr.raldario.thuit.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.raldario.core.utils.DateUtils;
import fr.raldario.slc_med_core.beans.PatientBeans;
import fr.raldario.slc_med_core.util.GeocodingUtils;
import fr.raldario.thuit.R;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Vue qui présente le patient
 */
public class PatientView extends FrameLayout {
    /**
     * Set only by setPatient; initHeader and fillHeader read it without a null check, so they must
     * not run before it is set.
     */
    private PatientBeans mPatient;

    public PatientView(Context pContext) {
        super(pContext);
        initView();
    }

    public PatientView(Context pContext, AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);
        initView();
    }

    public PatientView(Context pContext, AttributeSet pAttributeSet, int pDefStyleAttr) {
        super(pContext, pAttributeSet, pDefStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated with no parent and then added as the only child, so every findViewById below
        // searches this layout.
        View baseView = inflate(getContext(), R.layout.view_patient, null);
        addView(baseView);
    }

    public void setPatient(PatientBeans patient) {
        // The patient is dereferenced without a null check further on, so it must not be null.
        mPatient = patient;
        initHeader();
        fillHeader();
        // Rows may have switched between VISIBLE and GONE, so the view is redrawn and measured
        // again.
        invalidate();
        requestLayout();
    }

    private void fillHeader() {
        PatientBeans patient = mPatient;
        // patient sex icon
        ImageView sexIcon = findViewById(R.id.patient_sex);
        // "M" and "F" pick their icons; any other value, null included, gets the neutral one.
        switch (String.valueOf(patient.getSex())) {
            case "M":
                sexIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sex_header_m));
                break;
            case "F":
                sexIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sex_header_f));
                break;
            default:
                sexIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sex_header_i));
                break;
        }
        // name
        TextView name = findViewById(R.id.patient_name);
        // A missing usage name or first name becomes an empty string, so the format never prints
        // "null" in its place.
        String nomUsage = patient.getName() != null ? patient.getName() : "";
        String prenom = patient.getFirstName() != null ? patient.getFirstName() : "";
        // The resource is picked in this order: is there a birth name, then (only with a birth
        // name) is the sex "F", then is getBirthFirstNameAll set. For example, sex "M" with a
        // birth name and no birth first names uses appointment_label_patient_name_m. Any sex other
        // than "F", null included, takes the m variants.
        if (patient.getBirthName() != null) {
            String nomNaissance = patient.getBirthName();
            if ("F".equals(patient.getSex())) {
                if (patient.getBirthFirstNameAll() != null) {
                    name.setText(getContext().getString(R.string.appointment_label_patient_name_f_birthfirstnameall, nomUsage, prenom, nomNaissance, patient.getBirthFirstNameAll()));
                } else {
                    name.setText(getContext().getString(R.string.appointment_label_patient_name_f, nomUsage, prenom, nomNaissance));
                }
            } else {
                if (patient.getBirthFirstNameAll() != null) {
                    name.setText(getContext().getString(R.string.appointment_label_patient_name_m_birthfirstnameall, nomUsage, prenom, nomNaissance, patient.getBirthFirstNameAll()));
                } else {
                    name.setText(getContext().getString(R.string.appointment_label_patient_name_m, nomUsage, prenom, nomNaissance));
                }
            }
        } else {
            if (patient.getBirthFirstNameAll() != null) {
                name.setText(getContext().getString(R.string.appointment_label_patient_name_birthfirstnameall, nomUsage, prenom, patient.getBirthFirstNameAll()));
            } else {
                name.setText(getContext().getString(R.string.appointment_label_patient_name, nomUsage, prenom));
            }
        }

        // age / birthday
        TextView age = findViewById(R.id.patient_age);
        String birthdayStr = patient.getBirthdayString();
        // The string form wins over the Date when it holds yyyyMMdd digits, e.g. "19840312"
        // shows "12/03/1984". A shorter string is left aside.
        if (birthdayStr != null && birthdayStr.length() >= 8) {
            // Only the first eight characters are read and they are not checked as digits. Unlike
            // the Date branch, no age is appended.
            String year = birthdayStr.substring(0, 4);
            String month = birthdayStr.substring(4, 6);
            String day = birthdayStr.substring(6, 8);
            age.setText(day + "/" + month + "/" + year);
            age.setVisibility(VISIBLE);
        } else if (patient.getBirthday() != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
            // Formatting in UTC keeps a Date stored at midnight UTC on its own day instead of the
            // day before in zones west of UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The text is the medium-format date, " - ", then the text returned by
            // DateUtils.getAge.
            age.setText(dateFormat.format(patient.getBirthday()) + " - " + DateUtils.getAge(getContext(), patient.getBirthday()));
            age.setVisibility(VISIBLE);
        } else {
            age.setVisibility(GONE);
        }
        // adress
        TextView adress = findViewById(R.id.patient_address);
        String address = GeocodingUtils.getAddress(patient);
        // A blank or whitespace-only address hides the row, just like a null one.
        if (address == null || address.trim().isEmpty()) {
            adress.setVisibility(GONE);
        } else {
            adress.setText(address);
            adress.setVisibility(VISIBLE);
        }
        // numero securite sociale / IP labo / INS
        TextView info = findViewById(R.id.patient_info);
        StringBuilder stringBuilder = new StringBuilder();
        // Up to three parts, each added only when non-null and joined by " - " only after an
        // earlier part. For example, social security and INS with no external PK give "<social
        // security> - <INS>". All whitespace is removed from the social security number before
        // formatting.
        if (patient.getSocialSecurity() != null) {
            stringBuilder
                    .append(getContext().getString(R.string.appointment_label_patient_socialsecurity, patient.getSocialSecurity().replaceAll("\\s+", "")));
        }
        if (patient.getExternalPk() != null) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" - ");
            }
            stringBuilder.append(getContext().getString(R.string.appointment_label_patient_iplabo, patient.getExternalPk()));
        }
        if (patient.getInsNir() != null) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" - ");
            }
            stringBuilder.append(getContext().getString(R.string.appointment_label_patient_ins, patient.getInsNir()));
        }

        if (stringBuilder.length() > 0) {
            info.setText(stringBuilder.toString());
            info.setVisibility(VISIBLE);
        } else {
            info.setVisibility(GONE);
        }
        // phone
        TextView phone = findViewById(R.id.patient_phone);
        StringBuilder phones = new StringBuilder();
        if (patient.getPhone() != null) {
            phones.append(patient.getPhone());
        }
        // The separator appears only when both numbers exist. Only null is tested here, so an
        // empty but non-null number still counts and shows the row.
        if (patient.getPortablePhone() != null) {
            if (patient.getPhone() != null) {
                phones.append(" - ");
            }
            phones.append(patient.getPortablePhone());
        }
        if (phones.length() > 0) {
            phone.setText(phones.toString());
            phone.setVisibility(VISIBLE);
        } else {
            phone.setVisibility(GONE);
        }
        // mail
        TextView mail = findViewById(R.id.patient_mail);

        String mailAdress = patient.getMail();
        // Unlike the phones, the mail row also hides a blank value.
        if (mailAdress == null || mailAdress.trim().isEmpty()) {
            mail.setVisibility(GONE);
        } else {
            mail.setText(mailAdress);
            mail.setVisibility(VISIBLE);
        }
    }

    private void initHeader() {
        GradientDrawable defaultHeader;
        GradientDrawable item;

        // "M", "F", and anything else (null included) each give a top-to-bottom gradient from the
        // section colour to its gradient colour.
        if ("M".equals(mPatient.getSex())) {
            defaultHeader = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_male),
                            getResources().getColor(R.color.section_male_gradient)});
            item = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_male),
                            getResources().getColor(R.color.section_male_gradient)});
        } else if ("F".equals(mPatient.getSex())) {
            defaultHeader = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_female),
                            getResources().getColor(R.color.section_female_gradient)});
            item = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_female),
                            getResources().getColor(R.color.section_female_gradient)});
        } else {
            defaultHeader = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_unknow),
                            getResources().getColor(R.color.section_unknow_gradient)});
            item = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getResources().getColor(R.color.section_unknow),
                            getResources().getColor(R.color.section_unknow_gradient)});
        }

        // All four corners of the background are rounded by 15 pixels.
        defaultHeader.setCornerRadius(15);
        item.setCornerRadii(new float[]{15, 15, 15, 15, 0, 0, 0, 0});
        setBackground(defaultHeader);


        ImageView edit = findViewById(R.id.patient_edit);
        // The icon is only ever made visible here and never hidden, so its hidden state comes from
        // the layout. The enabled state must be set before setPatient to take effect.
        if (isEnabled()) {
            edit.setVisibility(VISIBLE);
        }
    }

    /**
     * Looked up on each call from the inflated layout, so callers can attach click handling to the
     * icon.
     */
    public ImageView getEditIcon() {
        return findViewById(R.id.patient_edit);
    }
}
