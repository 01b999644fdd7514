/*
 * Stand-in for the maker's widget library list adapter (com.ixdenix.api.widget.BaseListAdapter),
 * which no registry serves: a ListView adapter over a list of items, one row layout inflated per
 * recycled view, its view holder kept in the view's tag.
 */
package com.ixdenix.api.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T, VH> extends BaseAdapter
{
	private final Context ctx;
	private final int layoutId;
	private List<? extends T> items;

	public BaseListAdapter (Context context, int layoutId, List<? extends T> items)
	{
		this.ctx = context;
		this.layoutId = layoutId;
		this.items = items;
	}

	public abstract void bindView (T data, int position, VH vh);

	public abstract VH createViewHolder (View view);

	/**
	 * Replaces the shown items and redraws the list.
	 */
	public void setDevices (List<? extends T> list)
	{
		items = list;
		notifyDataSetChanged ();
	}

	@Override
	public int getCount ()
	{
		return items.size ();
	}

	@Override
	public T getItem (int position)
	{
		return items.get (position);
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		VH vh;
		if (view == null)
		{
			view = LayoutInflater.from (ctx).inflate (layoutId, parent, false);
			vh = createViewHolder (view);
			view.setTag (vh);
		}
		else
			vh = (VH) view.getTag ();
		bindView (getItem (position), position, vh);
		return view;
	}
}
