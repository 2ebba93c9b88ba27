/*
 * Counts down a day, hour, minute and second value once a second. It shows the value as
 * "hh:mm:ss", or as bare seconds when flag is not 1. setTimes loads the value and beginRun starts
 * the loop. run then reposts itself every 1000 ms until the stop condition or stopRun clears the
 * run flag.
 */
package com.garmeren.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TimerTextView extends TextView implements Runnable{
	private long mday;
	private long mhour;
	private long mmin;
	private long msecond;// 天，小时，分钟，秒
	private int flag;
	private boolean run = false; // 是否启动了
	
	public TimerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * times must hold at least four entries, ordered days, hours, minutes, seconds.
	 */
	public void setTimes(int flag,long[] times) {
		this.flag=flag;
		this.mday=times[0];
		this.mhour=times[1];
		this.mmin=times[2];
		this.msecond=times[3];
	}
	
	// 倒计时计算
	private void ComputeTime() {
		// Borrows across units; for example, 1 day 00:00:00 becomes 0 days 23:59:59.
		msecond--;
		if (msecond < 0) {
			mmin--;
			msecond = 59;
			if (mmin < 0) {
				mmin = 59;
				mhour--;
				if (mhour < 0) {
					mhour = 23;
					mday--;
				}
			}
		}
	}
	
	public boolean isRun(){
		return run;
	}
	
	public void beginRun(boolean isRun) {
		this.run = isRun;
		removeCallbacks(this);
		// run counts down before its first display, so the first text shown is one second below
		// the value that was set.
		run();
	}
	
	public void stopRun(){
		this.run=false;
	}

	public void run() {
		if (run) {
			ComputeTime();
			String strTime ;
	        String hour = mhour >= 10 ? mhour + "" : "0" + mhour;
	        String min = mmin >= 10 ? mmin + "" : "0" + mmin;
	        String second = msecond >= 10 ? msecond + "" : "0" + msecond;
	        if (flag==1) {
	        	strTime = hour + ":" + min + ":" + second;
	         }else{
	        	 strTime = second+"";
	         }
			setText(strTime);
			// Days are never shown, so the text "00:00:00" or "00" ends the count only once days
			// have reached zero.
			if (mday <= 0 && ("00:00:00".equals(strTime)||"00".equals(strTime))) {
				run = false;
			}
			// Reposted even on the tick that clears run; that next call lands in the else branch
			// and ends the loop.
			postDelayed(this, 1000);
		} else {
			removeCallbacks(this);
		}
	}
}
