/*
 * Shows the day's appointments through an adapter whose filter reloads them from
 * AppointmentDaoImpl. A reload is triggered by calling filter(null), both in onResume and when the
 * SampleRecordSync broadcast arrives. A tap on an appointment builds a SampleRecord from it and
 * opens AppointmentActivity. The single menu action opens the scanner for the listed barcode
 * formats.
 */
package fr.raldario.thuit.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.AppointmentsAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecordFactory;
import fr.raldario.thuit.record.SampleRecordSync;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;

/**
 * The sampler's appointments of the day, by section under sticky headers; a tap on a header folds
 * or unfolds its section. The list is read again from the local database on each return and
 * whenever a record was sent.
 */
public class AppointmentsActivity extends ThuitActivity implements SelectedListener {

    /**
     * Built in onCreate before the receiver is registered, so onReceive and onResume always find
     * it set.
     */
    private AppointmentsAdapter mAdapter;

    private final BroadcastReceiver mSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reruns the adapter's filter, which rebuilds the list from the local database after a
            // send.
            mAdapter.getFilter().filter(null);
        }
    };

    public static Intent newInstance(Context context) {
        return new Intent(context, AppointmentsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointments);
        // The same Date is used for the title and for the adapter, so the title names the day that
        // is listed.
        Date day = new Date();
        setTitle(DateFormat.getDateInstance(DateFormat.FULL).format(day));
        mAdapter = new AppointmentsAdapter(this, mEnvironment, new AppointmentDaoImpl.AppointmentFilter(), day);
        mAdapter.setSelectedListener(this);
        RecyclerView list = findViewById(R.id.appointments_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(mAdapter);
        // Declared final so the header click listener below can redraw the headers.
        final StickyRecyclerHeadersDecoration headers = new StickyRecyclerHeadersDecoration(mAdapter);
        list.addItemDecoration(headers);
        StickyRecyclerHeadersTouchListener headerTouch = new StickyRecyclerHeadersTouchListener(list, headers) {
            // Once a touch listener takes an ACTION_DOWN, RecyclerView gives it the gesture's
            // later events here, and no more to onInterceptTouchEvent where the tap is found.
            @Override
            public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
                // ACTION_DOWN has already passed through onInterceptTouchEvent. Only the later
                // events of the gesture are forwarded, so the header tap can be completed there.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    onInterceptTouchEvent(view, event);
                }
            }
        };
        headerTouch.setOnHeaderClickListener((header, position, headerId) -> {
            // Folds or unfolds the section of the item under the tapped header. Invalidating the
            // headers drops the decoration's cached header views, so the new state is drawn.
            mAdapter.toggle(mAdapter.getItem(position).getSection());
            headers.invalidateHeaders();
        });
        list.addOnItemTouchListener(headerTouch);
        // Registered here and unregistered in onDestroy, so the list also refreshes after a send
        // while this screen is in the background.
        registerReceiver(mSyncReceiver, new IntentFilter(SampleRecordSync.ACTION_SYNCHRONIZE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.getFilter().filter(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mSyncReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one item is added, which is why onOptionsItemSelected does not check the item id.
        menu.add(R.string.appointments_action_scan).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /** The only item: scan a patient or a request. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Limits the scanner to these barcode formats.
        startActivity(RecordScannerActivity.newInstance(this, mEnvironment, Arrays.asList("QR_CODE", "CODE_128", "CODE_39", "ITF", "EAN_13")));
        return true;
    }

    @Override
    public void onSelectedItem(Context context, Environment environment, View v, int position) {
        // The factory turns the tapped appointment into a SampleRecord, which is passed to
        // AppointmentActivity.
        startActivity(AppointmentActivity.newInstance(this, new SampleRecordFactory(this, mEnvironment).withAppointment(mAdapter.getItem(position)).build()));
    }

    @Override
    public boolean onLongPressItem(Context context, Environment environment, View v, int position) {
        // Returning false leaves long presses unconsumed.
        return false;
    }
}
