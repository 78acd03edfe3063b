package com.garlalin.doctor.listener;

import com.garlalin.doctor.bean.OrderType;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens that reload when orders or online consultations change. MainActivity walks
 * msgListeners on each order command, so every registered screen hears it.
 */
public interface OnlineRefreshLinstener {

	/**
	 * The one list shared by all implementers; they add and remove themselves.
	 */
	List<OnlineRefreshLinstener> msgListeners = new ArrayList<OnlineRefreshLinstener>();

	void onRefresh(OrderType order_type);

	void onRefresh(boolean is_refresh);

	void addRefreshListener(OnlineRefreshLinstener l);

	void removeRefreshListener(OnlineRefreshLinstener l);
}
