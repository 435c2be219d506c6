package com.tools.netgel.blueway;

/**
 * Bluetooth action of an activity, stored in the database as its value
 */
public enum BluetoothState
{
    Enabled(0), ConnectedNoForce(1), ConnectedForce(2), DisabledNoForce(3), DisabledForce(4);

    /** Value stored in the database */
    private final int value;

    BluetoothState(int value) {
        this.value = value;
    }

    /**
     * Method to obtain the stored value
     * @return Value
     */
    public int getValue() {
        return value;
    }

    /**
     * Method to obtain the state of a stored value
     * @param value Value
     * @return Bluetooth state
     */
    public static BluetoothState fromValue(int value) {
        return values()[value];
    }
}
