package com.tools.netgel.blueway;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Rule of a recognized activity: enabled, Bluetooth action, probability and devices
 */
public class RecognizedActivity implements Serializable
{
    /** Activity type of DetectedActivity */
    private final Integer activityType;
    /** Activity is enabled (0/1) */
    private final int serviceEnabled;
    /** Bluetooth state value */
    private final int bluetoothState;
    /** Minimum probability */
    private final Integer probability;
    /** Devices by address */
    private final HashMap<String, PairedDevice> devices;

    public RecognizedActivity(Integer activityType, int serviceEnabled, int bluetoothState, Integer probability,
                              HashMap<String, PairedDevice> devices) {
        this.activityType = activityType;
        this.serviceEnabled = serviceEnabled;
        this.bluetoothState = bluetoothState;
        this.probability = probability;
        this.devices = devices;
    }

    public Integer getActivityType() {
        return activityType;
    }

    public int getServiceEnabled() {
        return serviceEnabled;
    }

    public int getBluetoothState() {
        return bluetoothState;
    }

    public Integer getProbability() {
        return probability;
    }

    public Map<String, PairedDevice> getDevices() {
        return devices;
    }
}
