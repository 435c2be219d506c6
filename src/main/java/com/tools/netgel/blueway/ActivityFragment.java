/*
 * Shows and edits the settings of one recognised activity (vehicle, bicycle, still, walking or
 * running) on a pager page. onCreateView picks the activity named in the fragment arguments from
 * MainActivity's activitiesRecognized map, binds the views and copies its enabled flag, Bluetooth
 * state and probability into fields. Click and seek listeners change those fields, redraw through
 * updateActivityView or its two helpers, and persist each change through MainActivity.dataManager.
 * Every redraw reads these shared fields, so a listener must update them before calling a view
 * method. A receiver registered in onCreate and unregistered in onDestroy takes a refreshed copy
 * of the activity and redraws the connected-device list.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fragment class in pager to specific activity settings
 */
public class ActivityFragment extends Fragment
{
    /** Broadcast message to refresh the activity screen */
    public static String refreshAction = "com.tools.netgel.blueway.ACTION_REFRESH_ACTIVITY";

    /** On off activity image */
    private ImageView onOffImage;
    /** On off activity text */
    private TextView onOffText;
    /** Bluetooth state image */
    private ImageView bluetoothImage;
    /** Bluetooth state text */
    private TextView bluetoothText;
    /** Bluetooth details state text */
    private TextView bluetoothDetailsText;
    /** Bluetooth device connected text */
    private TextView deviceConnectedText;
    /** Probability activity recognized text */
    private TextView probabilityText;
    /** SeekBar for select probability activity recognized */
    private SeekBar probabilitySeekBar;
    /** TextView to show actualize configuration */
    private TextView activityText;

    /** Receiver of refreshAction */
    private RefreshReceiver refreshReceiver;
    /** RecognizedActivity */
    private RecognizedActivity recognizedActivity = null;
    /** Activity recognized is enabled */
    private boolean serviceEnabled;
    /** State bluetooth */
    private BluetoothState bluetoothState;
    /** Probability */
    private Integer probability;

    /**
     * Method to tint seekbar
     * @param seekBar Seekbar
     * @param progress Progress color
     * @param secondaryProgress Secondary progress color
     * @param background Background color
     */
    private void tintSeekBar(SeekBar seekBar, int progress, int secondaryProgress, int background) {
        // Tints the three layers of the seek bar's progress drawable and its thumb. getCurrent()
        // is used so that a state-list progress drawable yields the layer list currently shown.
        // Any failure, such as a drawable that is not a LayerDrawable or a missing layer whose
        // lookup returns null, is caught below and the bar stays untinted.
        try {

            // SRC_ATOP keeps each drawable's alpha shape and paints the given colour over its
            // opaque pixels, so the bar keeps its outline while changing colour.
            PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
            LayerDrawable layerDrawable = (LayerDrawable)seekBar.getProgressDrawable().getCurrent();
            Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
            Drawable secondaryProgressDrawable  = layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
            Drawable backgroundDrawable  = layerDrawable.findDrawableByLayerId(android.R.id.background);
            // The thumb gets the progress colour, so it matches the filled part of the bar: dark
            // blue when the service is on, light grey when it is off.
            Drawable thumbDrawable = seekBar.getThumb();
            progressDrawable.setColorFilter(progress, mode);
            secondaryProgressDrawable.setColorFilter(secondaryProgress, mode);
            backgroundDrawable.setColorFilter(background, mode);
            thumbDrawable.setColorFilter(progress, mode);
            // Writes each tinted drawable back into its layer slot by the same id it was read
            // from.
            layerDrawable.setDrawableByLayerId(android.R.id.progress, progressDrawable);
            layerDrawable.setDrawableByLayerId(android.R.id.secondaryProgress, secondaryProgressDrawable);
            layerDrawable.setDrawableByLayerId(android.R.id.background, backgroundDrawable);
        } catch (Exception e) {
            // Errors are printed and logged under the tag given here, then ignored; callers get no
            // signal that tinting failed.
            e.printStackTrace();
            BlueWayActivity.logger.write("ActivityFragment.changeSeekbarColor", e.getMessage());
        }
    }

    /**
     * Method to update UI components about activity settings
     * @param activityRecognized Number of activity
     * @param serviceEnabled Activity is enabled
     * @param bluetoothState Bluetooth state
     * @param devices Devices
     * @param probability Probability
     */
    private void updateActivityView(Integer activityRecognized, boolean serviceEnabled, BluetoothState bluetoothState,
                                    Map<String, PairedDevice> devices, Integer probability) {
        // Text activity
        String textActivity = null;
        // Maps the Play Services DetectedActivity code to its display name. Any other code leaves
        // textActivity null, which String.format prints as the text "null".
        switch(activityRecognized) {
            case DetectedActivity.IN_VEHICLE:
                textActivity = getResources().getString(R.string.vehicle);
                break;
            case DetectedActivity.ON_BICYCLE:
                textActivity = getResources().getString(R.string.bicycle);
                break;
            case DetectedActivity.STILL:
                textActivity = getResources().getString(R.string.still);
                break;
            case DetectedActivity.WALKING:
                textActivity = getResources().getString(R.string.walking);
                break;
            case DetectedActivity.RUNNING:
                textActivity = getResources().getString(R.string.running);
                break;
        }
        // Activity is enabled or disabled
        if (!serviceEnabled) {
            // Only the power icon and label depend on serviceEnabled here. For example, WALKING
            // with the service off gives the walking string, one space, then service_disabled. The
            // two helper calls after this block redraw the Bluetooth and probability sections from
            // the passed values alone.
            onOffImage.setImageResource(R.drawable.power_off);
            onOffText.setText(String.format("%s %s",
                    textActivity,
                    getResources().getString(R.string.service_disabled)));
        } else {
            onOffImage.setImageResource(R.drawable.power_on);
            onOffText.setText(String.format("%s %s",
                    textActivity,
                    getResources().getString(R.string.service_enabled)));
        }
        // Sets bluetooth state
        updateBluetoothView(serviceEnabled, bluetoothState, devices);
        // Sets probability
        updateProbabilityView(serviceEnabled, probability);
    }

    /**
     * Method to update Bluetooth state in the screen
     * @param serviceEnabled Service is enabled
     * @param bluetoothState Bluetooth state
     * @param devices Devices
     */
    private void updateBluetoothView(boolean serviceEnabled, BluetoothState bluetoothState, Map<String, PairedDevice> devices) {
        // Each of the five Bluetooth states gets its own icon, caption and detail line; a state
        // matched by no branch leaves the views as they were. In every branch a disabled service
        // greys the views and disables the Bluetooth icon, so taps on it no longer cycle the
        // state.
        if (bluetoothState == BluetoothState.Enabled) {
            bluetoothImage.setImageResource(R.drawable.bluetooth_enabled);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_enabled));
            // The plain Enabled state has no detail line and no device list, so both are hidden
            // but keep their space (INVISIBLE, not GONE).
            bluetoothDetailsText.setVisibility(View.INVISIBLE);
            deviceConnectedText.setVisibility(View.INVISIBLE);
            // Activity disabled
            if (!serviceEnabled) {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
            } else {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
            }
        } else if (bluetoothState == BluetoothState.ConnectedNoForce) {
            // ConnectedNoForce lists every device selected for this activity, whether or not it is
            // currently bonded.
            bluetoothImage.setImageResource(R.drawable.bluetooth_connected);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.VISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.leave_bluetooth_enable));
            bluetoothDetailsText.setTypeface(null, Typeface.NORMAL);
            // Devices
            StringBuilder sb = new StringBuilder();
            // Builds a newline-separated list of selected names; cont marks the first entry so no
            // leading newline is added. For example, selected "A" and "B" give "A\nB". A null map
            // leaves the list empty.
            if (devices != null) {
                int cont = 0;
                for (PairedDevice pairedDevice : devices.values()) {
                    if (pairedDevice.isSelected()) {
                        if (cont == 0) {
                            sb.append(pairedDevice.getName());
                        } else {
                            sb.append("\n").append(pairedDevice.getName());
                        }
                        cont++;
                    }
                }
            }
            // Activity disabled
            if (!serviceEnabled) {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
                // An empty list means no device is selected, or the map is null, so the prompt to
                // choose a device is shown in normal weight instead.
                if (sb.toString().equals("")) {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedText.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedText.setText(sb.toString());
                    deviceConnectedText.setTypeface(null, Typeface.BOLD);
                }
            } else {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
                // With the service on, the prompt is drawn light grey and a real list dark blue
                // and bold, so the user can tell whether a device is chosen.
                if (sb.toString().equals("")) {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                    deviceConnectedText.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedText.setText(sb.toString());
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_blue));
                    deviceConnectedText.setTypeface(null, Typeface.BOLD);
                }
            }
        } else if (bluetoothState == BluetoothState.ConnectedForce) {
            // ConnectedForce shows only those selected devices that are also bonded to the default
            // adapter, matched by hardware address.
            bluetoothImage.setImageResource(R.drawable.bluetooth_connected);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_connected));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.VISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.disable_bluetooth));
            bluetoothDetailsText.setTypeface(null, Typeface.NORMAL);
            // Devices
            StringBuilder sb = new StringBuilder();
            // On hardware without Bluetooth, getDefaultAdapter returns null; the list then stays
            // empty and the choose-device prompt is shown.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (devices != null && bluetoothAdapter != null) {
                Set<BluetoothDevice> bluetoothList = bluetoothAdapter.getBondedDevices();

                // Bonded addresses are collected first so each selected device is checked with one
                // contains call. For example, if "A" is selected but no longer bonded, only the
                // other bonded selections are listed.
                List<String> devicesAddress = new ArrayList<>();
                for (BluetoothDevice bluetoothDevice : bluetoothList) {
                    devicesAddress.add(bluetoothDevice.getAddress());
                }
                int cont = 0;
                for (PairedDevice pairedDevice : devices.values()) {
                    if (pairedDevice.isSelected()) {
                        if (devicesAddress.contains(pairedDevice.getAddress())) {
                            if (cont == 0) {
                                sb.append(pairedDevice.getName());
                            } else {
                                sb.append("\n").append(pairedDevice.getName());
                            }
                            cont++;
                        }
                    }
                }
            }
            // Activity disabled
            if (!serviceEnabled) {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
                if (sb.toString().equals("")) {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedText.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedText.setText(sb.toString());
                    deviceConnectedText.setTypeface(null, Typeface.BOLD);
                }
            } else {
                bluetoothImage.setEnabled(true);
                // Unlike the Enabled and ConnectedNoForce branches, the ConnectedForce and
                // DisabledForce branches draw the active icon dark grey rather than dark blue.
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
                if (sb.toString().equals("")) {
                    deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                    deviceConnectedText.setTypeface(null, Typeface.NORMAL);
                } else {
                    deviceConnectedText.setText(sb.toString());
                    deviceConnectedText.setTextColor(getResources().getColor(R.color.dark_blue));
                    deviceConnectedText.setTypeface(null, Typeface.BOLD);
                }
            }
        } else if (bluetoothState == BluetoothState.DisabledNoForce) {
            // Both disabled states hide the device list and differ only in the detail text:
            // no_force_disconnection here, force_disconnection in the next branch.
            bluetoothImage.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.INVISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.no_force_disconnection));
            bluetoothDetailsText.setTypeface(null, Typeface.NORMAL);
            if (!serviceEnabled) {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
            } else {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_blue));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
            }
        } else if (bluetoothState == BluetoothState.DisabledForce) {
            bluetoothImage.setImageResource(R.drawable.bluetooth_disabled);
            bluetoothText.setText(getResources().getString(R.string.bluetooth_disabled));
            bluetoothDetailsText.setVisibility(View.VISIBLE);
            deviceConnectedText.setVisibility(View.INVISIBLE);
            bluetoothDetailsText.setText(getResources().getString(R.string.force_disconnection));
            bluetoothDetailsText.setTypeface(null, Typeface.NORMAL);
            if (!serviceEnabled) {
                bluetoothImage.setEnabled(false);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.light_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.light_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.light_grey));
            } else {
                bluetoothImage.setEnabled(true);
                bluetoothImage.setColorFilter(getResources().getColor(R.color.dark_grey));
                bluetoothText.setTextColor(getResources().getColor(R.color.dark_grey));
                bluetoothDetailsText.setTextColor(getResources().getColor(R.color.dark_grey));
            }
        }
    }

    /**
     * Method to update probability update in the screen
     * @param serviceEnabled Service is enabled
     * @param probability Probability
     */
    private void updateProbabilityView(boolean serviceEnabled, Integer probability) {
        // The percent sign is escaped as %%, so a probability of 75 shows "75%".
        probabilityText.setText(String.format("%s%%", String.valueOf(probability)));
        // The seek bar stores the probability shifted down by 30, so progress 0 stands for 30
        // percent; 75 becomes progress 45, and onProgressChanged adds the 30 back. That listener
        // does not check fromUser, so this call can re-enter it. It recomputes the same
        // probability, so the nested setProgress finds the value unchanged.
        probabilitySeekBar.setProgress(probability - 30);
        activityText.setText(getResources().getString(R.string.actualize_configuration));
        // Activity disabled
        if (!serviceEnabled) {
            // With the service off, the seek bar is disabled and every part is tinted light grey.
            // With it on, only the filled part and the thumb turn dark blue.
            probabilitySeekBar.setEnabled(false);
            probabilityText.setTextColor(getResources().getColor(R.color.light_grey));
            tintSeekBar(probabilitySeekBar, getResources().getColor(R.color.light_grey),
                    getResources().getColor(R.color.light_grey),
                    getResources().getColor(R.color.light_grey));
            activityText.setTextColor(getResources().getColor(R.color.light_grey));
        } else {
            probabilitySeekBar.setEnabled(true);
            probabilityText.setTextColor(getResources().getColor(R.color.dark_grey));
            tintSeekBar(probabilitySeekBar, getResources().getColor(R.color.dark_blue),
                    getResources().getColor(R.color.light_grey),
                    getResources().getColor(R.color.light_grey));
            activityText.setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The receiver is registered on the host activity, so it lives from onCreate to onDestroy
        // across view recreation. If the fragment is not attached, nothing is registered.
        super.onCreate(savedInstanceState);
        // Registers receiver
        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(refreshAction);
        if (getActivity() != null) {
            getActivity().registerReceiver(refreshReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate; skipping it would leave the receiver registered
        // on the host activity after the fragment is destroyed.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_fragment, container, false);
        // Obtains recognizedActivity
        Bundle bundle = getArguments();
        // The activity shown is chosen by the English name in the "activityRecognized" argument.
        // Missing arguments, an unknown name or no matching entry in activitiesRecognized leave
        // the views unbound and without listeners.
        if (bundle != null) {
            String activityName = bundle.getString("activityRecognized");
            if (activityName != null && getActivity() != null) {
                switch(activityName) {
                    case "Vehicle":
                        // The host is cast to MainActivity, whose activitiesRecognized map is
                        // looked up by DetectedActivity code.
                        recognizedActivity = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.IN_VEHICLE);
                        break;
                    case "Bicycle":
                        recognizedActivity = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.ON_BICYCLE);
                        break;
                    case "Still":
                        recognizedActivity = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.STILL);
                        break;
                    case "Walking":
                        recognizedActivity = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.WALKING);
                        break;
                    case "Running":
                        recognizedActivity = ((MainActivity) getActivity()).activitiesRecognized.get(DetectedActivity.RUNNING);
                        break;
                }
                if (recognizedActivity != null) {
                    // Obtains UI components
                    onOffImage = (ImageView) view.findViewById(R.id.onOffImageView);
                    onOffText = (TextView) view.findViewById(R.id.onOffTextView);
                    bluetoothImage = (ImageView) view.findViewById(R.id.bluetoothImageView);
                    bluetoothText = (TextView) view.findViewById(R.id.bluetoothTextView);
                    bluetoothDetailsText = (TextView) view.findViewById(R.id.bluetoothDetailsTextView);
                    probabilityText = (TextView) view.findViewById(R.id.probabilityTextView);
                    probabilitySeekBar = (SeekBar) view.findViewById(R.id.probabilitySeekBar);
                    activityText = (TextView) view.findViewById(R.id.activityTextView);
                    deviceConnectedText = (TextView) view.findViewById(R.id.deviceConnectedTextView);
                    // The scrolling movement method lets a long device list scroll inside its text
                    // view.
                    deviceConnectedText.setMovementMethod(new ScrollingMovementMethod());
                    // Tapping the device list opens BluetoothDevicesActivity with this activity's
                    // settings passed as an extra under "activityRecognized".
                    deviceConnectedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(view.getContext(), BluetoothDevicesActivity.class);
                            intent.putExtra("activityRecognized", recognizedActivity);
                            startActivity(intent);
                        }
                    });
                    // Obtains data
                    serviceEnabled = recognizedActivity.getServiceEnabled() != 0;
                    // These three fields are the working copy the listeners below edit; the
                    // listeners write changes to the database, not back into recognizedActivity.
                    // The enabled flag is stored as an int, and any non-zero value means enabled.
                    bluetoothState = BluetoothState.fromValue(recognizedActivity.getBluetoothState());
                    probability = recognizedActivity.getProbability();
                    // OnOffImage listener
                    onOffImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Flips the flag and redraws the whole page, because every section's
                            // colours depend on it, then writes the new value to the database.
                            serviceEnabled = !serviceEnabled;
                            updateActivityView(recognizedActivity.getActivityType(),
                                    serviceEnabled, bluetoothState, recognizedActivity.getDevices(), probability);
                            // Updates in db
                            MainActivity.dataManager.updateServiceEnabled(
                                    recognizedActivity.getActivityType(), serviceEnabled);
                        }
                    });
                    // Bluetooth
                    bluetoothImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap moves one step through the cycle Enabled, ConnectedNoForce,
                            // ConnectedForce, DisabledNoForce, DisabledForce and back to Enabled.
                            // It then redraws only the Bluetooth section and saves the new state.
                            if (bluetoothState == BluetoothState.Enabled) {
                                bluetoothState = BluetoothState.ConnectedNoForce;
                            } else if (bluetoothState == BluetoothState.ConnectedNoForce) {
                                bluetoothState = BluetoothState.ConnectedForce;
                            } else if (bluetoothState == BluetoothState.ConnectedForce) {
                                bluetoothState = BluetoothState.DisabledNoForce;
                            } else if (bluetoothState == BluetoothState.DisabledNoForce) {
                                bluetoothState = BluetoothState.DisabledForce;
                            } else if (bluetoothState == BluetoothState.DisabledForce) {
                                bluetoothState = BluetoothState.Enabled;
                            }
                            // Updates bluetooth view
                            updateBluetoothView(serviceEnabled, bluetoothState, recognizedActivity.getDevices());
                            // Updates in db
                            MainActivity.dataManager.updateBluetoothState(
                                    recognizedActivity.getActivityType(), bluetoothState);
                        }
                    });
                    // Probability seekbar
                    probabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                            // Undoes the 30 shift made in updateProbabilityView, so progress 20
                            // gives 50 percent; the text follows every step of a drag.
                            probability = progressValue + 30;
                            updateProbabilityView(serviceEnabled, probability);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // It does nothing
                        }

                        // The probability is saved only when a touch drag ends, not on each
                        // progress step, so the database is written once per gesture.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Updates in db
                            MainActivity.dataManager.updateProbability(
                                    recognizedActivity.getActivityType(), probability);
                        }
                    });
                    // Draws the initial state from the fields just read. The seek bar listener is
                    // already set, so onProgressChanged may run during this call with the same
                    // probability.
                    updateActivityView(recognizedActivity.getActivityType(), serviceEnabled, bluetoothState,
                            recognizedActivity.getDevices(), probability);
                }
            }
        }
        // The view is returned even when no activity matched; it then shows the layout's default
        // contents.
        return view;
    }

    /**
     * Refresh receiver class
     */
    private class RefreshReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Exceptions raised while reading the intent are caught here. The posted Runnable runs
            // later and is outside this try.
            try {
                String action = intent.getAction();
                if (refreshAction.equals(action)) {
                    // The refreshed activity arrives as a Serializable extra under the same
                    // "activityRecognized" key used to open the device picker.
                    final RecognizedActivity localRecognizedActivity =
                            (RecognizedActivity)intent.getSerializableExtra("activityRecognized");
                    // View changes are posted to the host activity's UI thread; if the fragment is
                    // detached, the broadcast is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Any other ActivityFragment registered for this action gets the
                                // same broadcast, so each compares activity types and only the
                                // matching page applies it. The fragment's copy is then replaced,
                                // so later taps and redraws use the new device map.
                                if (recognizedActivity.getActivityType().equals(localRecognizedActivity.getActivityType())) {
                                    recognizedActivity = localRecognizedActivity;
                                    StringBuilder sb = new StringBuilder();
                                    // Only shows connected devices
                                    if (localRecognizedActivity.getDevices() != null) {
                                        // Only the device list is redrawn. The filter uses the
                                        // fragment's current bluetoothState, not the state inside
                                        // the broadcast copy.
                                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                                        Set<BluetoothDevice> bluetoothList = bluetoothAdapter.getBondedDevices();
                                        List<String> devicesAddress = new ArrayList<>();
                                        for (BluetoothDevice bluetoothDevice : bluetoothList) {
                                            devicesAddress.add(bluetoothDevice.getAddress());
                                        }
                                        int cont = 0;
                                        for (PairedDevice pairedDevice : localRecognizedActivity.getDevices().values()) {
                                            if (pairedDevice.isSelected()) {
                                                // Same filter as updateBluetoothView: in
                                                // ConnectedNoForce every selected device is listed,
                                                // otherwise only selected devices bonded to the
                                                // adapter. In states where that text view is hidden,
                                                // its text changes but it stays invisible.
                                                if (bluetoothState == BluetoothState.ConnectedNoForce
                                                        || devicesAddress.contains(pairedDevice.getAddress())) {
                                                    if (cont == 0) {
                                                        sb.append(pairedDevice.getName());
                                                    } else {
                                                        sb.append("\n").append(pairedDevice.getName());
                                                    }
                                                    cont++;
                                                }
                                            }
                                        }
                                    }
                                    // Same empty-list rule as updateBluetoothView, but a non-empty
                                    // list is dark blue only while the service is enabled and
                                    // light grey otherwise.
                                    if (sb.toString().equals("")) {
                                        deviceConnectedText.setText(getResources().getString(R.string.choose_device));
                                        deviceConnectedText.setTextColor(getResources().getColor(R.color.light_grey));
                                        deviceConnectedText.setTypeface(null, Typeface.NORMAL);
                                    } else {
                                        deviceConnectedText.setText(sb.toString());
                                        deviceConnectedText.setTextColor(getResources().getColor(
                                                serviceEnabled ? R.color.dark_blue : R.color.light_grey));
                                        deviceConnectedText.setTypeface(null, Typeface.BOLD);
                                    }
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Failures here are only printed; unlike in tintSeekBar, they are not written to
                // the app logger.
                e.printStackTrace();
            }
        }
    }
}
