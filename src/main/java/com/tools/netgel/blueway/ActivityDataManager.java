/*
 * Stores the Bluetooth rules in SQLite: one row per recognized activity type, the paired devices
 * chosen for each rule, a single-row language setting, and an append-only log of detections.
 * onCreate builds the four tables and seeds a rule row for each entry of ACTIVITY_TYPES.
 * loadActivitiesRecognized reads every rule and, for each one, runs a second query for its
 * devices. Each load or update call opens its own readable or writable handle through the helper.
 */
package com.tools.netgel.blueway;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Database of the activities rules, their devices, the app language and the activity log
 */
public class ActivityDataManager extends SQLiteOpenHelper
{
    /** Database name */
    private static final String DATABASE_NAME = "BlueWay.db";
    /** Database version */
    private static final int DATABASE_VERSION = 1;
    /** Activity types of the rules */
    private static final int[] ACTIVITY_TYPES = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
            DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING};

    /**
     * The database file is opened lazily; onCreate runs only on the first getReadableDatabase or
     * getWritableDatabase call that finds no file.
     */
    public ActivityDataManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // type is the primary key, so there is one rule per DetectedActivity type, and
        // updateActivity's "type = ?" matches at most one row.
        db.execSQL("CREATE TABLE activity (type INTEGER PRIMARY KEY, service_enabled INTEGER, " +
                "bluetooth_state INTEGER, probability INTEGER)");
        // The composite key lets one device belong to several activities, and it lets
        // updateDevice's CONFLICT_REPLACE overwrite an existing pair instead of adding a
        // duplicate.
        db.execSQL("CREATE TABLE device (activity_type INTEGER, address TEXT, name TEXT, selected INTEGER, " +
                "PRIMARY KEY (activity_type, address))");
        // The table has no key; updateAppLanguage keeps it at one row by deleting before
        // inserting.
        db.execSQL("CREATE TABLE settings (app_language TEXT)");
        // The AUTOINCREMENT id records insertion order, which loadActivityLog sorts on to put the
        // newest entry first.
        db.execSQL("CREATE TABLE activity_log (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, " +
                "activity TEXT, probability INTEGER)");
        // First start: activities off, Bluetooth enabled, probability 70
        for (int type : ACTIVITY_TYPES) {
            // Five rows are seeded, one per ACTIVITY_TYPES entry; types outside that array, such
            // as TILTING, get no row, so a later lookup by type returns null for them.
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("service_enabled", 0);
            values.put("bluetooth_state", BluetoothState.Enabled.getValue());
            values.put("probability", 70);
            db.insert("activity", null, values);
        }
    }

    /**
     * With DATABASE_VERSION at 1 this is not called; raising the version would leave the existing
     * schema unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version
    }

    /**
     * Method to load the activities rules with their devices
     * @return Activities by type
     */
    public Map<Integer, RecognizedActivity> loadActivitiesRecognized() {
        SQLiteDatabase db = getReadableDatabase();
        Map<Integer, RecognizedActivity> activities = new HashMap<>();
        // Column order here fixes the cursor indexes 0 to 3 used below.
        Cursor cursor = db.rawQuery("SELECT type, service_enabled, bluetooth_state, probability FROM activity", null);
        while (cursor.moveToNext()) {
            HashMap<String, PairedDevice> devices = new HashMap<>();
            // The type is passed as a string bind argument; the inner cursor is closed before the
            // outer cursor moves to the next rule.
            Cursor deviceCursor = db.rawQuery("SELECT address, name, selected FROM device WHERE activity_type = ?",
                    new String[]{String.valueOf(cursor.getInt(0))});
            while (deviceCursor.moveToNext()) {
                // The address is both the map key and the first constructor argument; any nonzero
                // stored selected value reads back as true.
                devices.put(deviceCursor.getString(0), new PairedDevice(deviceCursor.getString(0),
                        deviceCursor.getString(1), deviceCursor.getInt(2) != 0));
            }
            deviceCursor.close();
            // Map keys are the same types as each rule's activityType, so callers look rules up
            // with get(detectedType).
            activities.put(cursor.getInt(0), new RecognizedActivity(cursor.getInt(0), cursor.getInt(1),
                    cursor.getInt(2), cursor.getInt(3), devices));
        }
        cursor.close();
        // The map is built fresh on every call; changing it saves nothing unless the update
        // methods are called.
        return activities;
    }

    /**
     * Method to load the app language, saving the device's one on first start
     * @return "it-IT" or "en-US"
     */
    public String loadAppLanguage() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT app_language FROM settings", null);
        // An empty table on first start, or a stored null, yields null here.
        String appLanguage = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (appLanguage == null) {
            // Only a device language of "it" maps to "it-IT"; any other language, for example
            // "fr", maps to "en-US".
            appLanguage = Locale.getDefault().getLanguage().equals("it") ? "it-IT" : "en-US";
            // Saving the default means later calls return the stored tag and stop following
            // changes to the device locale.
            updateAppLanguage(appLanguage);
        }
        return appLanguage;
    }

    /**
     * Method to load the activity log, newest first
     * @return Entries of time, activity and probability
     */
    public List<String[]> loadActivityLog() {
        List<String[]> activityLog = new ArrayList<>();
        // Newest first, so get(0) is the latest detection; refreshActivities and the tests rely on
        // this.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT time, activity, probability FROM activity_log ORDER BY id DESC", null);
        while (cursor.moveToNext()) {
            // probability is read as a string, so a stored 80 becomes "80", the same form the
            // service broadcasts.
            activityLog.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        cursor.close();
        return activityLog;
    }

    /**
     * Stored as 1 or 0; the service treats any nonzero value as enabled.
     */
    public void updateServiceEnabled(Integer activityType, boolean serviceEnabled) {
        updateActivity(activityType, "service_enabled", serviceEnabled ? 1 : 0);
    }

    /**
     * The enum is stored by getValue and turned back into a state with BluetoothState.fromValue.
     */
    public void updateBluetoothState(Integer activityType, BluetoothState bluetoothState) {
        updateActivity(activityType, "bluetooth_state", bluetoothState.getValue());
    }

    /**
     * The probability is the inclusive minimum confidence that the service compares against.
     */
    public void updateProbability(Integer activityType, Integer probability) {
        updateActivity(activityType, "probability", probability);
    }

    /**
     * Method to update a column of an activity rule
     * @param activityType Activity type
     * @param column Column
     * @param value Value
     */
    private void updateActivity(Integer activityType, String column, int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // An activity type with no row updates nothing, and no row is inserted.
        getWritableDatabase().update("activity", values, "type = ?", new String[]{String.valueOf(activityType)});
    }

    public void updateAppLanguage(String appLanguage) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("app_language", appLanguage);
        // Deleting first keeps the table at one row, so loadAppLanguage's moveToFirst reads the
        // value just chosen.
        db.delete("settings", null, null);
        db.insert("settings", null, values);
    }

    public void updateDevice(Integer activityType, PairedDevice device) {
        ContentValues values = new ContentValues();
        values.put("activity_type", activityType);
        values.put("address", device.getAddress());
        values.put("name", device.getName());
        values.put("selected", device.isSelected() ? 1 : 0);
        // Replacing on (activity_type, address) refreshes the name and selected flag; clearing a
        // device's check keeps its row with selected 0.
        getWritableDatabase().insertWithOnConflict("device", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void addActivityLog(String activity, int probability) {
        ContentValues values = new ContentValues();
        // Local time formatted with Locale.US, so the digits do not depend on the app language.
        values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        values.put("activity", activity);
        values.put("probability", probability);
        getWritableDatabase().insert("activity_log", null, values);
    }
}
