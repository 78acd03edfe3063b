/*
 * Adapts a list of tag items for a FlowLayout. It also tracks which tags are checked in two sets
 * kept in step: one holds positions and one holds the items at those positions. Every method that
 * changes data or selection ends in notifyDataChanged. That calls the one registered listener with
 * no null check, so setOnDataChangedListener must run before any such call. Subclasses build each
 * tag's view in getView.
 */
package com.garlalin.doctor.adapter;

import android.view.View;

import com.garlalin.doctor.view.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public abstract class TagAdapter<T>
{
	private List<T> mTagDatas;
	/**
	 * 识别哪些项目checked
	 */
	private HashSet<Integer> mCheckedPosList = new HashSet<Integer>();

	/**
	 * 记录checked的项目
	 */
	private HashSet<T> mCheckedItemList = new HashSet<T>();

	public TagAdapter(List<T> datas)
	{
		// The caller's list is kept as is, so later changes to it show up here.
		mTagDatas = datas;
	}

	public TagAdapter(T[] datas)
	{
		// Arrays.asList is fixed-size, so it is wrapped in an ArrayList to let addData and setData
		// grow it.
		mTagDatas = new ArrayList<T>(Arrays.asList(datas));
	}

	public void addData(List<T> new_data)
	{
		if (mTagDatas == null)
			mTagDatas = new ArrayList<T>();
		mTagDatas.addAll(new_data);
		notifyDataChanged();
	}
	public void setData(List<T> new_data)
	{
		if (mTagDatas == null)
			mTagDatas = new ArrayList<T>();
		mTagDatas.clear();
		mTagDatas.addAll(new_data);
		notifyDataChanged();
	}
	public interface OnDataChangedListener
	{
		void onChanged();
	}

	private OnDataChangedListener mOnDataChangedListener;

	public void setOnDataChangedListener(OnDataChangedListener listener)
	{
		mOnDataChangedListener = listener;
	}

	/**
	 * 已经选中的内容
	 * 
	 * @param poses
	 */
	public void setSelectedList(int... poses)
	{
		// Null or empty positions, or no data, change nothing and skip the notification. Otherwise
		// the positions are added to any existing selection, and the sets ignore duplicates.
		if (poses == null || poses.length <= 0 || mTagDatas == null
				|| mTagDatas.size() <= 0)
			return;
		if (mCheckedPosList == null)
			mCheckedPosList = new HashSet<Integer>();
		for (int pos : poses)
		{
			mCheckedPosList.add(pos);
			// An out-of-range position throws from List.get after the position has already been
			// added to mCheckedPosList.
			mCheckedItemList.add(mTagDatas.get(pos));
		}
		notifyDataChanged();
	}
	/**
	 * 已经选中的内容
	 * 
	 * @param pos
	 */
	public void setSelectedList(int pos)
	{
		mCheckedPosList.add(pos);
		mCheckedItemList.add(mTagDatas.get(pos));
		notifyDataChanged();
	}

	public void removeSelectedList(int pos)
	{
		// pos is boxed to an Integer, so this removes the value pos from the set, not the element
		// at index pos.
		mCheckedPosList.remove(pos);
		mCheckedItemList.remove(mTagDatas.get(pos));
		notifyDataChanged();
	}
	
	

	/**
	 * 设置单选
	 * 
	 * @param pos
	 */
	public void setSelectedSingleList(int pos)
	{
		// Both sets are cleared first, so only pos stays checked: {0, 2} then pos 3 gives {3}.
		mCheckedPosList.clear();
		mCheckedPosList.add(pos);
		mCheckedItemList.clear();
		mCheckedItemList.add(mTagDatas.get(pos));
		notifyDataChanged();
	}

	public HashSet<Integer> getPreCheckedList()
	{
		// Returns the live set, so changes made by callers alter this adapter's selection.
		return mCheckedPosList;
	}

	public HashSet<T> getPreCheckedItemList()
	{
		return mCheckedItemList;
	}

	public int getCount()
	{
		return mTagDatas == null ? 0 : mTagDatas.size();
	}

	public void notifyDataChanged()
	{
		mOnDataChangedListener.onChanged();
	}

	public T getItem(int position)
	{
		return mTagDatas.get(position);
	}

	public abstract View getView(FlowLayout parent, int position, T t);
}
