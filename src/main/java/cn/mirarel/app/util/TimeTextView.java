/*
 * Shows a countdown to an end time: setTimes parses two timestamp strings, shifts the end time,
 * and splits the gap into day, hour, minute and second fields. Each run() call steps those fields
 * down by one second, renders them, and posts itself again one second later while the run field is
 * false. Callers set the times first and then trigger run(); setRun(true) halts the ticking, and
 * run() sets run to true itself once it shows the ended text.
 */
package cn.mirarel.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.mirarel.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeTextView extends TextView implements Runnable {
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
	private static final long MILLIS_PER_MINUTE = 60 * 1000;
	private static final long MILLIS_PER_SECOND = 1000;

	private long mday = 0;
	private long mhour = 0;
	private long mmin = 0;
	private long msecond = 0;
	private boolean run = false;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private boolean flag = false;

	public TimeTextView(Context context) {
		super(context);
	}

	public TimeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	public TimeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeTextView);
		a.recycle();
	}

	/**
	 * Returns null when the string does not match the yyyy-MM-dd HH:mm:ss pattern, and setTimes
	 * then takes the else branch and treats the time as ended.
	 */
	private Date getSdfDate(String date) {
		Date dd = null;
		try {
			dd = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dd;
	}

	/**
	 * Moves the end time forward by add hours plus three seconds, so add 2 turns 10:00:00 into
	 * 12:00:03; a null date passes through as null.
	 */
	private Date getCalendarDate(Date date, int add) {
		if (date == null) {
			return null;
		}
		Calendar ca = Calendar.getInstance();
		ca.setTime(date);
		ca.add(Calendar.HOUR, add);
		ca.add(Calendar.SECOND, 3);
		return ca.getTime();
	}
        
	public void setTimes(String endTimeStr, String nowTimeStr, int advance) {
		Date tend = getCalendarDate(getSdfDate(endTimeStr), advance);
		Date tnow = getSdfDate(nowTimeStr);
		// An end time already passed shows as ended.
		if (tend != null && tnow != null && tend.after(tnow)) {
			// Example: a diff of 90061000 ms gives 1 day, leaves 3661000 ms for 1 hour, then 61000
			// ms for 1 minute and 1000 ms for 1 second.
			long diff = tend.getTime() - tnow.getTime();
			long day = diff / MILLIS_PER_DAY;
			long hour = (diff % MILLIS_PER_DAY) / MILLIS_PER_HOUR;
			long min = ((diff % MILLIS_PER_DAY) % MILLIS_PER_HOUR)
					/ MILLIS_PER_MINUTE;
			long second = (((diff % MILLIS_PER_DAY) % MILLIS_PER_HOUR) % MILLIS_PER_MINUTE)
					/ MILLIS_PER_SECOND;

			mday = day;
			mhour = hour;
			mmin = min;
			msecond = second;
		} else {
			flag = true;
		}
	}

	/**
	 * Takes one second off, borrowing from each larger field in turn, so 1:00:00 becomes 0:59:59;
	 * the day can go below zero, which run() shows as ended.
	 */
	private void ComputeTime() {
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

	public boolean isRun() {
		return run;
	}

	public void setRun(boolean run) {
		this.run = run;
	}

	@Override
	public void run() {
		if (flag) {
			run = true;
			this.setText("已结束");
		}else{
			if (mday < 0) {
				run = true;
				this.setText("已结束");
			}else if (mday <= 0 && mhour == 0 && mmin == 0 && msecond == 0) {
				run = true;
				this.setText("已结束");
			} else {
				// Ticks only while run is false; because ComputeTime runs before rendering, the
				// first text shown is already one second below what setTimes computed.
				if (!run) {
					ComputeTime();
					String time = getDayText() + zeroNumber(mhour) + ":"
							+ zeroNumber(mmin) + ":" + zeroNumber(msecond);
					String strTime = "还有" + time + "结束";
					this.setText(strTime);
					this.postDelayed(this, 1000);
				}
			}
		}
	}

	private String getDayText() {
		return mday == 0 ? "" : mday + "天";
	}

	private String zeroNumber(long num) {
		// Pads to two digits: 7 gives 07, while 12 stays 12.
		return num < 10 ? "0" + num : num + "";
	}
}
