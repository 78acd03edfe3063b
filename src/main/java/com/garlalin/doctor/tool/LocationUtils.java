package com.garlalin.doctor.tool;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garlalin.doctor.GarlalinDoctorApplication;
import com.garlalin.doctor.bean.AddressInfo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The province and city of the device's last known position.
 */
public class LocationUtils {

	/**
	 * Blocking; run it off the UI thread. Sends exactly one message whose data holds an
	 * AddressInfo under "info": province and city, or on failure an error text and no city.
	 */
	public static void currentLocation(Handler handler) {
		AddressInfo info = new AddressInfo();
		try {
			locate(GarlalinDoctorApplication.getInstance(), info);
		} catch (RuntimeException e) {
			info.setError("定位失败");
		}
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putSerializable("info", info);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private static void locate(Context context, AddressInfo info) {
		Location location = lastKnownLocation(context);
		if (location == null) {
			info.setError("无法获取位置，请开启定位");
			return;
		}
		if (!Geocoder.isPresent()) {
			info.setError("定位失败");
			return;
		}
		try {
			List<Address> addresses = new Geocoder(context, Locale.CHINA).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				info.setError("定位失败");
				return;
			}
			Address address = addresses.get(0);
			String city = address.getLocality() != null ? address.getLocality()
					: address.getSubAdminArea();
			String province = address.getAdminArea() != null ? address.getAdminArea() : city;
			if (city == null) {
				info.setError("定位失败");
				return;
			}
			info.setProvince_name(province);
			info.setCity_name(city);
		} catch (IOException e) {
			info.setError("网络异常，定位失败");
		}
	}

	/**
	 * The newest fix of any provider; null without one or without the permission.
	 */
	private static Location lastKnownLocation(Context context) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// No location permission for this provider.
			}
		}
		return best;
	}
}
