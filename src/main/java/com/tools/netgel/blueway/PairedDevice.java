/*
 * Holds a bonded device linked to a rule: address and name are fixed, while the selected flag can
 * change. It is Serializable so that it can travel inside a RecognizedActivity in intent extras.
 */
package com.tools.netgel.blueway;

import java.io.Serializable;

/**
 * Paired Bluetooth device chosen for an activity
 */
public class PairedDevice implements Serializable
{
    /** Device address */
    private final String address;
    /** Device name */
    private final String name;
    /** Device is selected */
    private boolean selected;

    public PairedDevice(String address, String name, boolean selected) {
        this.address = address;
        this.name = name;
        this.selected = selected;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * This is the only mutable field; BluetoothDevicesActivity sets it before saving the device.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
