/*
 * Gives a FragmentPagerAdapter two pages, with the count taken from ICONS. Position 0 builds
 * AnalysisRecentFragment and any other position builds AnalysisLexiqueFragment. Both receive the
 * record under AnalysisFragment.EXTRA_RECORD. The context and environment given to the constructor
 * are not kept.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fr.raldario.thuit.activities.analysis.AnalysisFragment;
import fr.raldario.thuit.activities.analysis.AnalysisLexiqueFragment;
import fr.raldario.thuit.activities.analysis.AnalysisRecentFragment;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;

/**
 * The two pages of the analysis choice: the recent analyses, then the catalogue. The fragments
 * take the record from their arguments and the environment from the application.
 */
public class AnalysisPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page count and page order both follow this array, so adding a page means adding an icon and
     * a branch in getItem.
     */
    private static final int[] ICONS = {android.R.drawable.ic_menu_recent_history, android.R.drawable.ic_menu_agenda};

    private final SampleRecord mSampleRecord;

    public AnalysisPagerAdapter(FragmentManager fragmentManager, Context context, Environment environment, SampleRecord sampleRecord) {
        // Only the page on screen reaches the resumed state; the other page is held at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mSampleRecord = sampleRecord;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the catalogue page. The record goes in the arguments so
        // the fragment can read it again after being recreated.
        Fragment fragment = position == 0 ? new AnalysisRecentFragment() : new AnalysisLexiqueFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(AnalysisFragment.EXTRA_RECORD, mSampleRecord);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    public int getPageIcon(int position) {
        return ICONS[position];
    }
}
