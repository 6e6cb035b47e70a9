/*
 * Sets up the app process. It silences the Logger output, registers activity lifecycle tracking,
 * builds the shared application environment, and starts UMeng pre-initialisation on a background
 * thread. Other code reaches the settings through getEnvironmentBuilder or getEnvironment. The
 * builder is kept so that its network-state watch can be stopped in releaseResource.
 */
package com.peldatix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.ralmezo.umeng.UMengHelper;

import org.apache.cordova.CallbackContext;

public class DiagnosticApplication extends Application {

    /**
     * Both fields are assigned in onCreate and stay null until it has run.
     */
    private ApplicationEnvironment environment;
    private ApplicationEnvironmentBuilder environmentBuilder;
    boolean isActivityPaused = false;
    public  static  CallbackContext callbackContext;

    public ApplicationEnvironment getEnvironment() {
        return environment;
    }
    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // isLoggable returns false for every priority, so nothing sent through Logger is printed.
        Logger.addLogAdapter(new AndroidLogAdapter(){
            @Override
            public boolean isLoggable(int priority, String tag){
                return false;
            }
        });

        MultiDex.install(this);
        // Lifecycle callbacks are registered before the environment is built, so activities
        // created from this point on are tracked.
        registerActivity();

        ContextHolder.init(this);
        // The builder is built from the application context and kept in a field, which lets
        // releaseResource stop its network watch later.
        environmentBuilder = new ApplicationEnvironmentBuilder(this.getApplicationContext());
        environment = this.environmentBuilder.buildEnvironment();
        // The debug flag comes from the generated build constant.
        environment.setDebug(BuildConfig.DEBUG);

        new Thread(() -> {
            // The model profile may return null for this flag. Null counts as false, so only an
            // explicit true turns on UMeng.
            Boolean flag = environment.getSettings().getModelProfile().getSupportUMengSDK();
            boolean supportUMengSDK = (flag != null) && flag;
            // This runs on a separate thread, so onCreate does not wait for UMeng
            // pre-initialisation to finish.
            UMengHelper.preInit(DiagnosticApplication.this, supportUMengSDK);
        }).start();
    }

    @Override
    public void onTerminate() {
        // Resources are released before the superclass tear-down runs.
        releaseResource();
        super.onTerminate();
    }

    public void releaseResource(){
        // The builder is null when onCreate has not run, so this check avoids a crash in that
        // case.
        if(environmentBuilder!=null)environmentBuilder.stopWatchNetworkState();
    }

    private void registerActivity() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                // Each lifecycle log line is written only while the PrintLogUtils print switch is
                // on.
                if (PrintLogUtils.getInstance().isPrint())
                    Log.i("Lifecycle", "-----on activity created: " + activity.getClass().getSimpleName() + ", " + activity);
                // Every created activity is added here and removed in onActivityDestroyed, which
                // keeps the ActivityManager list matched to the live activities.
                ActivityManager.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                if (PrintLogUtils.getInstance().isPrint())
                    Log.i("Lifecycle", "-----on activity started: " + activity.getClass().getSimpleName() + ", " + activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (PrintLogUtils.getInstance().isPrint()) {
                    Log.i("Lifecycle", "-----on activity resumed: " + activity.getClass().getSimpleName() + ", " + activity);
                    // The activity list is dumped only while printing is on.
                    ActivityManager.getInstance().showActivities();
                }

                // The current activity is updated on every resume, whatever the print switch says.
                ActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (PrintLogUtils.getInstance().isPrint())
                    Log.e("Lifecycle", "-----on activity paused: " + activity.getClass().getSimpleName() + ", " + activity);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                if (PrintLogUtils.getInstance().isPrint())
                    Log.e("Lifecycle", "-----on activity stopped: " + activity.getClass().getSimpleName() + ", " + activity);
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                if (PrintLogUtils.getInstance().isPrint())
                    Log.w("Lifecycle", "-----on activity save instance state: " + activity.getClass().getSimpleName() + ", " + activity);
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (PrintLogUtils.getInstance().isPrint())
                    Log.e("Lifecycle", "-----on activity destroyed: " + activity.getClass().getSimpleName() + ", " + activity);
                // This removal pairs with the add in onActivityCreated.
                ActivityManager.getInstance().removeActivity(activity);
            }
        });
    }

}
