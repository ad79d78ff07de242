/*
 * Lists the record's numeric analyses that have a LOINC code as rows and lets an on-screen keypad
 * edit one row's text at a time. Three parallel lists hold, by the same index, each analysis, its
 * row and its typed value, and mSelected points into them. A row tap moves the selection, a key
 * tap edits the selected value, and select redraws every row. validate checks every non-empty
 * value against RESULT_FORMAT before it touches the record's result list.
 */
package fr.raldario.thuit.activities.dmdiv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import fr.raldario.core.dao.CatalogDao;
import fr.raldario.slc_med_core.beans.BiologyAnalysisBeans;
import fr.raldario.slc_med_core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.databinding.ButtonKeyboardBinding;
import fr.raldario.thuit.databinding.TextViewKeyboardBinding;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.DmdivResultBeans;

/**
 * Labpad results of the record (AppointmentActivity, request 15): one row per analysis of the
 * record with a LOINC code and a numeric result, whose value the keypad types into the row
 * chosen. OK replaces the Labpad results of these analyses with the values typed and returns the record
 * under EXTRA_RECORD; back leaves it unchanged.
 */
public class LabpadActivity extends ThuitActivity {

    /**
     * The same key reads the record from the starting intent and carries it back in the result
     * intent.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.dmdiv.LabpadActivity.record";

    /**
     * One button is made per character, in this order, so 12 keys: 7 8 9, 4 5 6, 1 2 3, then '.',
     * '0' and 'C'.
     */
    private static final String KEYS = "789456123.0C";
    /**
     * Allows one to four digits, then optionally a dot and one or two digits: "12.5" and "1234.05"
     * match, while "12.", ".5" and "12345" do not.
     */
    private static final Pattern RESULT_FORMAT = Pattern.compile("[0-9]{1,4}(\\.[0-9]{1,2})?");

    private SampleRecord mSampleRecord;
    private final List<BiologyAnalysisBeans> mAnalyses = new ArrayList<>();
    private final List<TextView> mRows = new ArrayList<>();
    private final List<String> mValues = new ArrayList<>();
    /**
     * Index into the three lists; stays 0 when there is no row, and then type ignores keys.
     */
    private int mSelected;

    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        final Intent intent = new Intent(context, LabpadActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labpad);
        mSampleRecord = (SampleRecord) getIntent().getSerializableExtra(EXTRA_RECORD);

        final ViewGroup results = findViewById(R.id.labpad_results);
        for (AnalysisBeans analysis : mSampleRecord.getAppointment().getAnalysisList()) {
            // Uses the analysis bean already attached if there is one, else loads it by server PK,
            // which may give null and skip the analysis.
            final BiologyAnalysisBeans bio = analysis.getAnalysis() != null ? analysis.getAnalysis()
                    : new BiologyAnalysisDaoImpl(this).findByServerPK(mEnvironment, analysis.getAnalysisPK());
            if (bio != null && bio.getLoincCode() != null && CatalogDao.RESULT_NUM.equals(bio.getResultId())) {
                String value = "";
                // No break, so when several Labpad results share the LOINC code, the last one in
                // the list gives the starting value; with none the row starts empty.
                for (DmdivResultBeans result : mSampleRecord.getAppointment().getDmdivResultList()) {
                    if (CatalogDao.DMDIV_LABPAD.equals(result.getDmdivId()) && bio.getLoincCode().equals(result.getDmdivAnalysisCode())) {
                        value = result.getResultValue1();
                    }
                }
                // Read before the adds below, so the row's click index equals its index in all
                // three lists.
                final int position = mAnalyses.size();
                final TextView row = TextViewKeyboardBinding.inflate(getLayoutInflater(), results, true).textViewKey;
                row.setOnClickListener(v -> select(position));
                mAnalyses.add(bio);
                mValues.add(value);
                mRows.add(row);
            }
        }
        if (mAnalyses.isEmpty()) {
            // This placeholder row is not added to mRows, so select and type never touch it.
            TextViewKeyboardBinding.inflate(getLayoutInflater(), results, true).textViewKey.setText(R.string.labpad_label_no_analysis);
        }
        final ViewGroup keys = findViewById(R.id.labpad_keys);
        for (final char key : KEYS.toCharArray()) {
            final ButtonKeyboardBinding button = ButtonKeyboardBinding.inflate(getLayoutInflater(), keys, true);
            button.buttonKey.setText(String.valueOf(key));
            button.buttonKey.setOnClickListener(v -> type(key));
        }
        findViewById(R.id.labpad_validate).setOnClickListener(v -> validate());
        // Draws every row's text for the first time and bolds row 0.
        select(0);
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < mRows.size(); i++) {
            // Every row is rewritten, not just the selected one, so the old selection loses its
            // bold.
            mRows.get(i).setText(mAnalyses.get(i).getLabel() + " = " + mValues.get(i));
            mRows.get(i).setTypeface(null, i == mSelected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * C clears the chosen row's value; any other key is added to it.
     */
    private void type(char key) {
        if (!mRows.isEmpty()) {
            // Keys are appended with no check: '1', '.', '.' gives "1.." and only validate refuses
            // it.
            mValues.set(mSelected, key == 'C' ? "" : mValues.get(mSelected) + key);
            select(mSelected);
        }
    }

    private void validate() {
        for (int i = 0; i < mAnalyses.size(); i++) {
            // Empty values pass, and the first bad value stops everything before the record is
            // changed.
            if (!mValues.get(i).isEmpty() && !RESULT_FORMAT.matcher(mValues.get(i)).matches()) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.labpad_error_format, mAnalyses.get(i).getLabel(), mValues.get(i)))
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
        }
        final List<DmdivResultBeans> results = mSampleRecord.getAppointment().getDmdivResultList();
        // Removes every Labpad result whose code matches any listed analysis, even one whose row
        // is now empty, so clearing a row deletes its result; other results stay.
        results.removeIf(result -> CatalogDao.DMDIV_LABPAD.equals(result.getDmdivId())
                && mAnalyses.stream().anyMatch(bio -> bio.getLoincCode().equals(result.getDmdivAnalysisCode())));
        for (int i = 0; i < mAnalyses.size(); i++) {
            if (!mValues.get(i).isEmpty()) {
                final DmdivResultBeans result = new DmdivResultBeans();
                result.setDmdivId(CatalogDao.DMDIV_LABPAD);
                result.setDmdivAnalysisCode(mAnalyses.get(i).getLoincCode());
                result.setAnalysisId(mAnalyses.get(i).getServerId());
                result.setResultValue1(mValues.get(i));
                result.setResultType1(1);
                // Every new result is stamped with the moment OK was pressed.
                result.setResultDate(new Date());
                results.add(result);
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RECORD, mSampleRecord));
        finish();
    }
}
