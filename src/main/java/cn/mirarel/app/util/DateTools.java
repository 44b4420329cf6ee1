package cn.mirarel.app.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间转换类
 *
 */
@SuppressLint("SimpleDateFormat")
public class DateTools {
	
	/**
	 * 字符串转换成日期
	 * @param strTime, str of the date
	 * @param formatType, formate type
	 * @return Date
	 * @throws ParseException 
	 */
	public static Date stringToDate(String strTime, String formatType) throws ParseException {
		// A new formatter on each call, so no instance is shared between threads.
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		Date date = formatter.parse(strTime);
		return date;
	}
	
	public static Date stringToDate(String dateStr){
		// Stays null when dateStr does not match "yyyy-MM-dd HH:mm:ss"; callers must check.
		Date date=null;
		try {
			date=stringToDate(dateStr,"yyyy-MM-dd HH:mm:ss");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * 在 date 上 增加 n 个小时
	 * @param date
	 * @param hour
	 * @return Date
	 */
	public static Date getCalendarDate(Date date, int hour){
		 Calendar ca=Calendar.getInstance();
		 ca.setTime(date);
		 // A negative hour moves the date back.
		 ca.add(Calendar.HOUR, hour);
		 return ca.getTime();
	}
	
	/**
	 * 在 date 上 增加 n 秒
	 * @param date
	 * @param second
	 * @return
	 */
	public static Date addDateSecon(Date date, int second){
		 Calendar ca=Calendar.getInstance();
		 ca.setTime(date);
		 ca.add(Calendar.SECOND, second);//n秒候
		 return ca.getTime();
	}
	
	/**
	 * 日期转时间戳
	 * @param date
	 * @return
	 */
	public static long dateToLong(Date date){
		return date.getTime();
	}
	
	/**
	 * 获得当前日期
	 * @return String
	 */
	public static String getCurrentDate(){
		Date date=new Date();
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr=format.format(date);
		return dateStr;
	}

	public static long getCurrentTimes(){
		Date date=new Date();
		return date.getTime();
	}
	 
	/**
	 * 两个时间差，返回天小时分秒
	 * @param mss
	 * @return
	 */
	public static String formatDuring(long mss) {
		// 90061000 ms splits into 1 day, 1 h, 1 min, 1 s and formats as "1天 01:01:01"; anything
		// below a second is dropped.
		long days = mss / (1000 * 60 * 60 * 24);	
		long hours = (mss % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (mss % (1000 * 60)) / 1000;

		String timeStr=zeroNumber(hours)+":"+zeroNumber(minutes)+":"+zeroNumber(seconds);
		if(days>0){
			timeStr=days+"天 "+timeStr;
		}else if(hours<=0&&minutes<=0&&seconds<=0){
			timeStr="end";
		}
		return timeStr;
	}
	
	/**
	 * 不足10位的补0
	 * @param num
	 * @return
	 */
	private static String zeroNumber(long num){
		// Pads 0–9 to two digits, e.g. 7 becomes "07".
		return num<10 ? ("0"+num) : (num+"");
	}
	 
	public static String formatRemainingTime(Date create_date,Date cur_date) {
		// Positive when cur_date is later than create_date; otherwise the result is "end".
		long diff = cur_date.getTime() - create_date.getTime();
		return formatDuring(diff);
	}
}
