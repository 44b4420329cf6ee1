/*
 * Runs a Baidu LocationClient that asks for repeated fixes and writes the place text
 * "province.city.district" into the given TextView on every callback. startListener creates and
 * starts the client. stopListener stops it and clears it, so startListener can create a fresh one
 * afterwards.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度地图定位
 */
public class LocationListener {

	public LocationClient mLocationClient = null;
	
	public BDLocationListener myListener = new MyLocationListener();
	
	private Context context;
	
	private TextView showView = null;
	
	private String loc = null; // 保存定位到的位置
	
	public LocationListener(Context context,TextView view){
		this.context = context;
		this.showView = view;
	}
	
	public void startListener(){
		mLocationClient = new LocationClient(context);
		mLocationClient.registerLocationListener(myListener); // 注册监听函数
		
		LocationClientOption option = new LocationClientOption();

		option.setOpenGps(true);
		option.setAddrType("all");
        
		option.setCoorType("bd09ll"); // 设置定位结果类型
		// The client repeats a fix about every 3000 ms, and each callback rewrites the TextView.
		option.setScanSpan(3000);
        
		option.disableCache(false);// 启用缓存定位 

		option.setPriority(2); // 设置定位优先级
		
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		mLocationClient.requestLocation();
	}
	
	public void stopListener(){
		// Does nothing if the client was never created or is not running.
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
	}
	
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			StringBuffer sb = new StringBuffer(128);
			
			if(location != null){
				
				// Each part is added only when non-null, with a "." after the province and after
				// the city; a province "A" and city "B" with no district give "A.B.".
				if(location.getProvince() != null){
					sb.append(location.getProvince());
					sb.append(".");
				}
				if(location.getCity() != null){
					sb.append(location.getCity());
					sb.append(".");
				}
				if(location.getDistrict() != null){
					sb.append(location.getDistrict());
				}
				loc = sb.toString().trim(); // 百度地图定位的结果文字类型 
				Log.e("xtn", "定位的位置="+loc);
				if(loc == null ){
					showView.setText("无法定位");
				}
				else{
					showView.setText(loc);
				}
			}
			else{
				// A null location shows the "无法定位" text.
				showView.setText("无法定位");
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}

}
