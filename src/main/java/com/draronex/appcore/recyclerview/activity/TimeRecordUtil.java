/*
 * Counts elapsed seconds on a background thread and shows them in a TextView as minutes:seconds
 * through a Handler. The thread is created in the constructor, so start can be called once; stop
 * sets a flag that ends the loop after the current one-second sleep.
 */
package com.draronex.appcore.recyclerview.activity;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.draronex.diagnostic.fwcom.MiscUtils;

public class TimeRecordUtil implements Runnable{
		TextView textView;
		Thread thread;
		volatile boolean flag = false;
		volatile int seconds = 0;
		private final static int MAG_WHAT = 1000;
		
		public TimeRecordUtil(TextView textView) {
			this.textView = textView;
			this.flag = false;
			this.seconds = 0;
			this.thread = new Thread(this);
		}
		
		/**
		 * Handler(Callback) binds to the constructing thread's Looper, so the constructor must run
		 * on a thread with a Looper and the text is updated there.
		 */
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
                // The shared seconds field is read here rather than any message payload.
                if (msg.what == MAG_WHAT) {
                    int minute = seconds / 60;
                    // For example, 125 seconds gives minute 2 and second 5, shown as "2:5" without
                    // zero padding.
                    int second = seconds >= 60 ? seconds % 60 : seconds;
                    textView.setText(minute + ":" + second);
                }
                return false;
			}
		});
		public void start() {
			thread.start();
		}
		
		public void stop() {
			flag = true;
		}

		@Override
		public void run() {
			while(!flag) {
				seconds++;
				Message msg = handler.obtainMessage();
				msg.what = MAG_WHAT;
				msg.obj = seconds;
				handler.sendEmptyMessage(MAG_WHAT);
				
				MiscUtils.sleep(1000);
			}
		}
	};
