/*
 * Builds and runs the app's main screen, and holds static Bluetooth helpers that other code calls
 * with a caller tag of "Activity" or "Service" to pick which log receives the result. onCreate
 * loads saved state through the data manager, applies the language, registers a receiver for
 * refresh and restart broadcasts, starts BlueWayService, then sets up the arc progress bar, the
 * five activity tabs and the drawer buttons. Recognition results reach the screen only through the
 * refresh broadcast, whose "act" and "prob" extras drive the progress bar. The receiver registered
 * in onCreate is released in onDestroy. The back key uses a background timer thread and the
 * volatile backPressed flag to need a second press before the screen closes.
 */
package com.tools.netgel.blueway;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BlueWayActivity {

    // 廣播動作：更新主畫面、重新啟動APP
    public static String actionRefresh = "com.tools.netgel.blueway.ACTION_REFRESH_MAIN";
    public static String actionRestart = "com.tools.netgel.blueway.ACTION_RESTART_APP";

    /**
     * Recognized activities keyed by integer, reloaded from the data manager in onCreate and again
     * on every tab change. It may be null, which is only logged.
     */
    public Map<Integer, RecognizedActivity> activitiesRecognized;

    // User interface elements
    private ArcProgressBar progressBar;
    protected DrawerLayout drawerLayout; // 左側抽屜


    /**
     * Volatile because ExitTimerThread writes it on its own thread while onKeyDown reads it on the
     * UI thread.
     */
    private volatile boolean backPressed = false;
    private Toast toast; // 再按一次返回鍵離開的提示
    private ActivityReceiver activityReceiver;


    // 把以dp為單位的數值轉換成px
    public static float dipToPixels(Context context, float dipValue) {
        // applyDimension with COMPLEX_UNIT_DIP multiplies by the display density. For example, 6dp
        // on a density-2.0 screen gives 12.0px, and 38dp at density 3.0 gives 114.0px.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    // Bluetooth management
    public static void setBluetooth(boolean enable, String activityOrService) {

        // Does nothing when the device has no Bluetooth adapter, and changes the adapter only when
        // its state differs from the requested one. The caller tag picks the logger; any tag other
        // than "Activity" or "Service" skips logging. The logged text follows the boolean that
        // enable() or disable() returns.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) return;
        boolean isEnabled = mBluetoothAdapter.isEnabled();

        if (enable && !isEnabled) {
            boolean resultBoolean = mBluetoothAdapter.enable();
            // Log
            if (activityOrService.equals("Activity")) {
                if (resultBoolean)
                    logger.write("MainActivity.setBluetooth enable","Bluetooth enabled");
                else logger.write("MainActivity.setBluetooth enable","Bluetooth disabled");
            } else if (activityOrService.equals("Service")) {
                if (resultBoolean)
                    ActivityRecognizedService.serviceLogger.write("MainActivity.setBluetooth enable","Bluetooth enabled");
                else ActivityRecognizedService.serviceLogger.write("MainActivity.setBluetooth enable","Bluetooth disabled");
            }

        } else if (!enable && isEnabled) {
            boolean resultBoolean = mBluetoothAdapter.disable();
            // Log
            if (activityOrService.equals("Activity")) {
                if (resultBoolean)
                    logger.write("MainActivity.setBluetooth disable","Bluetooth disabled");
                else logger.write("MainActivity.setBluetooth disable","Bluetooth enabled");
            } else if (activityOrService.equals("Service")) {
                if (resultBoolean)
                    ActivityRecognizedService.serviceLogger.write("MainActivity.setBluetooth disable","Bluetooth disabled");
                else ActivityRecognizedService.serviceLogger.write("MainActivity.setBluetooth disable","Bluetooth enabled");
            }
        }
    }
    public static boolean isBluetoothEnabled() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False both when no adapter exists and when the adapter is off.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }
    public static boolean isAnyProfileConnected() {
        // True only when the adapter exists, is on, and at least one of the headset, A2DP or
        // health profiles reports STATE_CONNECTED.
        boolean result = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null)
            if (mBluetoothAdapter.isEnabled())
                if (mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                        mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
                        mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED )
                    result = true;
        return result;
    }

    private void restartApp() {
        // Closes this screen first, then relaunches the package's launch activity with
        // FLAG_ACTIVITY_CLEAR_TOP. Nothing is started when the package manager returns no launch
        // intent.
        finish();
        Intent mStartActivity = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
        }
    }

    // 左抽屜開啟方法
    public void OpenDrawable(View v) {
        // Opening is deferred 200 ms through a Handler on the calling thread's looper. When it
        // runs, it also hides the soft keyboard if a view holds focus.
        Runnable openLeftDrawer = new Runnable() {
            public void run() {
                drawerLayout.openDrawer(Gravity.START);
                InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    if(getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        };
        new Handler().postDelayed(openLeftDrawer, 200);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main); // layout指定成activity_main.xml

        // 狀態列顏色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }

        // Names the setup step in progress so the catch block can log where a failure happened.
        // Any exception skips all remaining setup steps, so views set up later may stay
        // uninitialized.
        String whatMethod = "";

        try {

            // 載入辨認的活動對象
            dataManager = new ActivityDataManager(this);
            whatMethod = "load activity Recognized object";
            activitiesRecognized = dataManager.loadActivitiesRecognized();
            if (activitiesRecognized == null )
                logger.write("MainActivity.OnCreate","activitiesRecognized is null");

            // 決定APP語言
            whatMethod = "load app language";
            appLanguage = dataManager.loadAppLanguage();

            // 決定本地語言
            whatMethod = "load local language";
            localLanguage = getLocalLanguage(appLanguage);

            // 紀錄偵測結果
            whatMethod = "load activity log";
            activityLog = dataManager.loadActivityLog();

            // 套用語言
            applyLanguage(appLanguage);

            // Activity Receiver
            IntentFilter bluewayFilter = new IntentFilter();
            bluewayFilter.addAction(actionRefresh);
            bluewayFilter.addAction(actionRestart);
            activityReceiver = new ActivityReceiver();
            // Registered early in setup. onDestroy unregisters it only when it was created, so a
            // failure before this line does not cause an unregister of a null receiver.
            registerReceiver(activityReceiver, bluewayFilter);

            // 啟動Service
            Intent iService = new Intent(this,BlueWayService.class);
            // The service receives a boolean "call" extra set to true on every launch from this
            // screen.
            iService.putExtra("call",true);
            startService(iService);

            // 判斷是否存在目錄BlueWay
            whatMethod = "create BlueWay folder";
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/BlueWay/Log");
            // mkdirs also creates the parent BlueWay folder when it is absent. Its boolean result
            // is ignored.
            if(!dir.exists()) dir.mkdirs();

            // Init left Drawer Layout
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // 定義progressBar
            whatMethod = "load Arc Progress Bar";
            progressBar = (ArcProgressBar) findViewById(R.id.mainProgressBar);

            // Init Arc Progress Bar
            progressBar.setStrokeWidth(dipToPixels(this,6));
            progressBar.setProgress(0);
            progressBar.setSuffixTextSize(ArcProgressBar.spToPx(getResources(), 20f)); // 20SP
            progressBar.setTextColor(getResources().getColor(R.color.white_less_transparent)); // texts color
            progressBar.setTextSize(ArcProgressBar.spToPx(getResources(), 45f)); // 45SP
            // Shows the "unknown" label until the first refresh broadcast replaces it.
            progressBar.setBottomText(getResources().getString(R.string.unknown));
            progressBar.setBottomTextSize(ArcProgressBar.spToPx(getResources(), 23f)); // 23SP

            // Init text view
            TextView probabilityTextView = (TextView) findViewById(R.id.probabilityTextView);
            probabilityTextView.setText(getResources().getString(R.string.probability));
            TextView settingsTextView = (TextView) findViewById(R.id.settingsTextView);
            settingsTextView.setText(getResources().getString(R.string.settings));
            TextView helpTextView = (TextView) findViewById(R.id.helpTextView);
            helpTextView.setText(getResources().getString(R.string.help));

            // Tab Host 定義TabHost and TabWidget
            whatMethod = "load TabHost";
            FragmentTabHost tabHost = (FragmentTabHost) findViewById(R.id.tabHost);
            // The tab content is hosted in android.R.id.tabcontent, and fragments are managed by
            // this activity's support fragment manager.
            tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

            // 每個活動對於不同的FragMent
            whatMethod = "load Vehicle";
            Bundle bundleVehicle = new Bundle();
            // Each tab uses the same ActivityFragment class and differs only by the
            // "activityRecognized" string in its arguments bundle and its icon. The tab order is
            // Vehicle, Still, Walking, Running, Bicycle.
            bundleVehicle.putString("activityRecognized", "Vehicle");
            tabHost.addTab(tabHost.newTabSpec("Vehicle").setIndicator("",
                            ResourcesCompat.getDrawable(getResources(), R.drawable.vehicle,null)),
                    ActivityFragment.class, bundleVehicle);

            whatMethod = "load Still";
            Bundle bundleStill = new Bundle();
            bundleStill.putString("activityRecognized", "Still");
            tabHost.addTab(tabHost.newTabSpec("Still").setIndicator("",
                            ResourcesCompat.getDrawable(getResources(), R.drawable.still,null)),
                    ActivityFragment.class, bundleStill);

            whatMethod = "load Walking";
            Bundle bundleWalking = new Bundle();
            bundleWalking.putString("activityRecognized", "Walking");
            tabHost.addTab(tabHost.newTabSpec("Walking").setIndicator("",
                            ResourcesCompat.getDrawable(getResources(), R.drawable.walking,null)),
                    ActivityFragment.class, bundleWalking);

            whatMethod = "load Running";
            Bundle bundleRunning = new Bundle();
            bundleRunning.putString("activityRecognized", "Running");
            tabHost.addTab(tabHost.newTabSpec("Running").setIndicator("",
                            ResourcesCompat.getDrawable(getResources(), R.drawable.running,null)),
                    ActivityFragment.class, bundleRunning);

            whatMethod = "load Bicycle";
            Bundle bundleBicycle = new Bundle();
            bundleBicycle.putString("activityRecognized", "Bicycle");
            tabHost.addTab(tabHost.newTabSpec("Bicycle").setIndicator("",
                            ResourcesCompat.getDrawable(getResources(), R.drawable.bike,null)),
                    ActivityFragment.class, bundleBicycle);

            // 設定圖標顏色
            final TabWidget tabWidget = tabHost.getTabWidget();
            tabWidget.setDividerDrawable(null);

            // Recolors every tab icon on each change: the current tab is white and the rest are
            // translucent dark blue. It also reloads activitiesRecognized, so a fragment's saved
            // changes are picked up when the user switches tabs.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
                @Override
                public void onTabChanged(String tabId) {
                    // 位於當前標籤，圖標白色，否則半透明深藍
                    for (int i = 0; i < tabWidget.getChildCount(); i++) {
                        ImageView imageView = (ImageView) tabWidget.getChildAt(i).findViewById(android.R.id.icon);
                        if (i == tabHost.getCurrentTab())
                            imageView.setColorFilter(getResources().getColor(R.color.white));
                        else imageView.setColorFilter(getResources().getColor(R.color.dark_blue_transparent));
                    }
                    activitiesRecognized = dataManager.loadActivitiesRecognized();
                    if (activitiesRecognized == null )
                        logger.write("MainActivity.OnCreate","activitiesRecognized is null");
                }
            });

            // 每個標籤:佈局大小、圖標大小、圖標顏色、背景顏色
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                View ll = tabWidget.getChildAt(i);
                int TabHeight = (int) dipToPixels(this,38);
                ViewGroup.LayoutParams LlParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TabHeight,1);
                ll.setLayoutParams(LlParams);

                ImageView imageView = (ImageView) ll.findViewById(android.R.id.icon);
                int ImageWidth = (int) dipToPixels(this,30);
                int Margin = (int) dipToPixels(this,5);
                LinearLayout.LayoutParams Parms = new LinearLayout.LayoutParams(ImageWidth,ImageWidth);
                Parms.setMargins(0, Margin, 0, 0);
                imageView.setLayoutParams(Parms);

                if (i == tabHost.getCurrentTab())
                    imageView.setColorFilter(getResources().getColor(R.color.white));
                else imageView.setColorFilter(getResources().getColor(R.color.dark_blue_transparent));

                ll.setBackgroundColor(getResources().getColor(R.color.dark_blue));
            }

            // Settings button action listener
            whatMethod = "load Settings";
            LinearLayout settingsLinearLayout = (LinearLayout) findViewById(R.id.settingsLinearLayout);
            settingsLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    // The drawer is closed before SettingsActivity starts, so it is shut when the
                    // user returns.
                    Intent openSettings = new Intent(getBaseContext(), SettingsActivity.class);
                    startActivity(openSettings);
                }
            });

            // Help button action listener
            whatMethod = "load Help";
            LinearLayout helpLinearLayout = (LinearLayout) findViewById(R.id.helpLinearLayout);
            helpLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    drawerLayout.closeDrawers();

                    // The help address is chosen from appLanguage: "it-IT" selects the Italian
                    // page, and any other value selects the English one. It is stored in the
                    // static WebActivity.url before the download task starts.
                    if (appLanguage.equals("it-IT"))
                        WebActivity.url = "https://help-it.example/";
                    else WebActivity.url = "https://help-en.example/";

                    DownloadTask downloadTask  = new DownloadTask(WebActivity.url,true);

                    BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(80);
                    int CORE_POOL_SIZE = 60;
                    int MAXIMUM_POOL_SIZE = 80;
                    int KEEP_ALIVE = 10;
                    // A fresh executor is built for each click, with a core size of 60, a maximum
                    // of 80, a bounded queue of 80 and a 10-second keep-alive.
                    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, poolWorkQueue);

                    downloadTask.executeOnExecutor(threadPool);
                    // shutdown lets the task already handed over run to completion but refuses new
                    // ones, so the pool's threads end after this single download.
                    threadPool.shutdown();
                }
            });


            // refreshActivities is invoked twice in a row here.
            refreshActivities();
            refreshActivities();




        } catch (Exception e) {
            e.printStackTrace();
            logger.write("MainActivity.OnCreate",e.getMessage()+" : "+whatMethod);
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded because onCreate may have thrown before the receiver was created.
        if (activityReceiver != null) unregisterReceiver(activityReceiver);
        super.onDestroy();
    }

    // 按下Back後四秒內再按一次即關閉app
    private class ExitTimerThread extends Thread {
        @Override
        public void run() {
            try {
                // The loop runs for count values 0 to 3, four one-second sleeps, so backPressed
                // stays true for about four seconds. An interrupted sleep still advances the
                // count.
                final int oneSecond = 1000; int count = 0;
                while (count <= 3) {
                    backPressed = true;
                    try { Thread.sleep(oneSecond);
                    } catch (InterruptedException e) { e.printStackTrace();
                    }; count++;
                }
                // After the window ends, the next back press shows the toast again instead of
                // closing.
                backPressed = false;
            } catch (Exception e) {
                e.printStackTrace();
                logger.write("MainActivity.Back.run",e.getMessage());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_MENU:
                // The menu key is consumed and does nothing, because the switch falls through to
                // return true.
                break;
            case KeyEvent.KEYCODE_BACK:
                // First press: shows the hint toast and starts the timer that raises backPressed.
                // A second press while the flag is true cancels that toast and finishes. toast is
                // always set by then, since the flag becomes true only after a first press.
                if (!backPressed) {
                    toast = Toast.makeText(MainActivity.this,getResources().getString(R.string.press_again_exit),Toast.LENGTH_LONG);
                    toast.show();
                    new ExitTimerThread().start();
                } else { toast.cancel(); finish(); };
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    // 接收結果廣播及重新啟動廣播
    private class ActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (actionRefresh.equals(intent.getAction())) {
                    // Both extras are strings. "prob" must hold an integer such as "75", which
                    // sets the progress to 75.
                    final String activity = intent.getStringExtra("act");
                    final String probability = intent.getStringExtra("prob");
                    // UI changes are posted to the UI thread. The exception handler below covers
                    // only the work done before posting, not this Runnable.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(Integer.valueOf(probability));
                            // Each known activity name maps to a localized label. A name matching
                            // none of them leaves the previous bottom text in place while the
                            // progress value still updates.
                            if (activity.equals("Unknown"))
                                progressBar.setBottomText(getResources().getString(R.string.unknown));
                            if (activity.equals("Vehicle"))
                                progressBar.setBottomText(getResources().getString(R.string.vehicle));
                            if (activity.equals("Walking"))
                                progressBar.setBottomText(getResources().getString(R.string.walking));
                            if (activity.equals("Running"))
                                progressBar.setBottomText(getResources().getString(R.string.running));
                            if (activity.equals("Bicycle"))
                                progressBar.setBottomText(getResources().getString(R.string.bicycle));
                            if (activity.equals("Still"))
                                progressBar.setBottomText(getResources().getString(R.string.still));
                            if (activity.equals("Tilting"))
                                progressBar.setBottomText(getResources().getString(R.string.tilting));
                        }
                    });
                }
                // 重新啟動APP
                if(intent.getAction().equals(actionRestart)) {
                    restartApp();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
