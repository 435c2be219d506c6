package com.tools.netgel.blueway;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger class writing in BlueWay/Log on external storage
 */
public class Logger
{
    /** Log file name */
    private final String fileName;

    public Logger(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Method to append a timestamped line to the log file
     * @param where Where the event happened
     * @param message Message
     */
    public void write(String where, String message) {
        try {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log");
            if (!dir.exists()) dir.mkdirs();
            FileWriter writer = new FileWriter(new File(dir, fileName), true);
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.write(String.format("%s %s: %s\n", date, where, message));
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
