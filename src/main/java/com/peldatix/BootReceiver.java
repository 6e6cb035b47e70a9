/*
 * Reacts to broadcasts. The diagnose and vehicle actions bring up the main activity. The location
 * action passes the JSON position text in the LOCATION extra to the position reporter.
 */
package com.peldatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    private final static String VEHICLE     = "com.ralmezo.action.VEHICLE";
    private final static String DIAGNOSE    = "com.ralmezo.action.DIAGNOSE";
    public final static String LOCATION    = "com.draronex.location.ACTION";
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if( action.equals(DIAGNOSE) || action.equals(VEHICLE)  ){
            Intent mainActivityIntent = new Intent(context, MainActivity.class);
            // A receiver context is not an activity, so the new-task flag is required to start an
            // activity from it.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        }else if(action.equals(LOCATION)){

            PositionReporter reporter = PositionReporter.getInstance(context);
            String jsonPos = intent.getStringExtra("LOCATION");
            // Any other action is ignored.
            reporter.report(jsonPos);
        }
    }
}
