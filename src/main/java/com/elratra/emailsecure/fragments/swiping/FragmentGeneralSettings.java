/*
 * Shows app-wide settings: a ping interval spinner, a synchronization switch and a reset button.
 * Each user change is saved through prefsManager under "user". The change is then sent to every
 * ChangeSettingsListener as a SettingsBean with only the matching changed-flag set. The reset
 * button asks for confirmation and then calls startDestroingDb on every ConnectionServiceI that
 * getListenerByClass returns. Setup runs in a fixed order: view lookups, then the interval table,
 * then the saved state and the listeners that depend on it.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.ChangeSettingsListener;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.SettingsBean;
import com.elratra.emailsecure.services.ConnectionServiceI;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FragmentGeneralSettings extends PolymorphFragment {

    private final static String TAG = FragmentGeneralSettings.class.getSimpleName();

    private Button fragment_general_settings_reset_app_bt;
    private Spinner fragment_general_settings_ping_interval_sp;
    private Switch fragment_general_settings_synchronization_sw;
    /**
     * Maps spinner position to interval. Keys must run from 0 to size-1 with no gaps, because both
     * the adapter builder and the selection listener look positions up directly.
     */
    private HashMap<Integer, IntervalValue> numberToTextMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_settings, null, false);
        initFields(view);
        return view;
    }

    /**
     * initSpinner must come before initActions, because the saved interval is matched against
     * numberToTextMap and the spinner needs its adapter before setSelection.
     */
    private void initFields(View view){
        initProgressDialog(view);
        Bundle bundle = this.getArguments();
        if (bundle != null){
            String mode = bundle.getString("MODE");
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.general_settings));
            }else{
                initHeader(view, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.general_settings));
            }
        }

        fragment_general_settings_reset_app_bt = (Button)view.findViewById(R.id.fragment_general_settings_reset_app_bt);
        fragment_general_settings_ping_interval_sp = (Spinner)view.findViewById(R.id.fragment_general_settings_ping_interval_sp);
        fragment_general_settings_synchronization_sw = (Switch)view.findViewById(R.id.fragment_general_settings_synchronization_sw);
        numberToTextMap = new HashMap<>();

        initSpinner();
        initActions();
    }

    /**
     * Builds the fixed interval table and feeds its labels to the spinner in key order, so label i
     * in the spinner is entry i in the map. Position 0 is 0 ms, shown with the not_ping label.
     */
    private void initSpinner(){
        numberToTextMap.put(0, new IntervalValue(0L, getCurrentActivity().getResources().getString(R.string.not_ping)));
        // Durations are stored in milliseconds; for example, 1 minute is 60000, 5 hours is
        // 18000000 and 24 hours is 86400000.
        numberToTextMap.put(1, new IntervalValue(TimeUnit.MINUTES.toMillis(1), "1 "+getCurrentActivity().getResources().getString(R.string.minute)));
        numberToTextMap.put(2, new IntervalValue(TimeUnit.MINUTES.toMillis(5), "5 "+getCurrentActivity().getResources().getString(R.string.minutes)));
        numberToTextMap.put(3, new IntervalValue(TimeUnit.MINUTES.toMillis(10), "10 "+getCurrentActivity().getResources().getString(R.string.minutes)));
        numberToTextMap.put(4, new IntervalValue(TimeUnit.MINUTES.toMillis(30), "30 "+getCurrentActivity().getResources().getString(R.string.minutes)));
        numberToTextMap.put(5, new IntervalValue(TimeUnit.HOURS.toMillis(1), "1 "+getCurrentActivity().getResources().getString(R.string.hour)));
        numberToTextMap.put(6, new IntervalValue(TimeUnit.HOURS.toMillis(5), "5 "+getCurrentActivity().getResources().getString(R.string.hours)));
        numberToTextMap.put(7, new IntervalValue(TimeUnit.HOURS.toMillis(24), "24 "+getCurrentActivity().getResources().getString(R.string.hours)));

        // The array length comes from the map size, eight entries here. A missing key inside that
        // range would make get(i) return null and fail on getName.
        String[] data = new String[numberToTextMap.size()];

        for (int i = 0; i < data.length; i++){
            data[i] = numberToTextMap.get(i).getName();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getCurrentActivity(),
                android.R.layout.simple_spinner_item,
                data);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fragment_general_settings_ping_interval_sp.setAdapter(adapter);
    }

    /**
     * Sends the same bean to each ChangeSettingsListener found by getListenerByClass. With none
     * registered, the change is saved but no one is told.
     */
    private void notifyListeners(SettingsBean settingsBean){
        for (ChangeSettingsListener changeSettingsListener : getListenerByClass(ChangeSettingsListener.class)){
            changeSettingsListener.settingsRefreshed(settingsBean);
        }
    }

    /**
     * Finds the spinner position for a stored interval by exact millisecond match. Any value not
     * in the table falls back to position 0. For example, 300000 (5 minutes) gives 2.
     */
    private int getSelection(long interval){
        for (Map.Entry<Integer, IntervalValue> entry : numberToTextMap.entrySet()) {
            IntervalValue intervalValue = entry.getValue();
            if (intervalValue.getMilliseconds() == interval){
                return entry.getKey();
            }
        }
        return 0;
    }

    private void initActions(){
        // A one-element array, so the anonymous listener can update the remembered position while
        // the captured reference stays final.
        final int[] selection = {getSelection(prefsManager.loadLong("user", "ping_interval"))};
        fragment_general_settings_ping_interval_sp.setSelection(selection[0]);

        fragment_general_settings_ping_interval_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips a position equal to the remembered one, so the spinner's own report of the
                // initial selection after layout does not re-save the interval or notify
                // listeners. For example, a saved 300000 gives position 2, and the initial
                // callback with 2 is ignored. Picking 4 then saves 1800000 and sends a bean with
                // pingIntervalChanged set.
                if (selection[0] != position) {
                    selection[0] = position;
                    IntervalValue intervalValue = numberToTextMap.get(position);
                    prefsManager.saveLong("user", "ping_interval", intervalValue.getMilliseconds());
                    SettingsBean settingsBean = new SettingsBean();
                    settingsBean.setPingIntervalChanged(true);
                    notifyListeners(settingsBean);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        boolean synchronization = prefsManager.loadBoolean("user", "synchronization");

        // The saved state is applied before the listener is attached, so loading it does not
        // trigger onCheckedChanged.
        fragment_general_settings_synchronization_sw.setChecked(synchronization);
        fragment_general_settings_synchronization_sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Core.writeLog(TAG, "onCheckedChanged");
                // The listener fires only on an actual change of state, so each toggle saves once
                // and notifies with synchronizationChanged set.
                prefsManager.saveBoolean("user", "synchronization", isChecked);
                SettingsBean settingsBean = new SettingsBean();
                settingsBean.setSynchronizationChanged(true);
                notifyListeners(settingsBean);
            }
        });

        // Reset takes two steps. This click only builds and shows the confirmation, and the
        // database teardown is requested only from the OK button.
        fragment_general_settings_reset_app_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
                builder.setTitle(getCurrentActivity().getResources().getString(R.string.reset_app_request));
                builder.setMessage(getCurrentActivity().getResources().getString(R.string.really_reset_app));
                builder.setPositiveButton(getCurrentActivity().getResources().getString(R.string.ok_str), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (ConnectionServiceI connectionServiceI : getListenerByClass(ConnectionServiceI.class)){
                            connectionServiceI.startDestroingDb();
                        }
                    }
                });
                // Cancel has no listener, so it just closes the dialog.
                builder.setNegativeButton(getCurrentActivity().getResources().getString(R.string.cancel_str), null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }
        });
    }

    /**
     * Pairs an interval in milliseconds with its display label. toString returns the label, so the
     * object shows as that label wherever it is turned into text.
     */
    private class IntervalValue {
        private long milliseconds;
        private String name;

        public IntervalValue(long milliseconds, String name){
            this.milliseconds = milliseconds;
            this.name = name;
        }

        public long getMilliseconds() {
            return milliseconds;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
