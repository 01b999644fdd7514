/*
 * Stand-in for the maker's widget library page indicator (com.ixdenix.api.widget.SimpleIndicator),
 * which no registry serves: one dot per page, the current page's dot in a distinct colour.
 */
package com.ixdenix.api.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SimpleIndicator extends View
{
	private final Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
	private int count;
	private float progress;

	public SimpleIndicator (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	public void setCount (int count)
	{
		this.count = count;
		invalidate ();
	}

	/**
	 * Page position, fractional while the pager scrolls; the nearest page is shown as current.
	 */
	public void setProgress (float progress)
	{
		this.progress = progress;
		invalidate ();
	}

	@Override
	protected void onDraw (Canvas canvas)
	{
		float radius = getHeight () / 4f;
		float step = radius * 4;
		float x = (getWidth () - step * (count - 1)) / 2f;
		int current = Math.round (progress);
		for (int i = 0; i < count; i++)
		{
			paint.setColor (i == current ? 0xFF2196F3 : 0xFFBDBDBD);
			canvas.drawCircle (x + step * i, getHeight () / 2f, radius, paint);
		}
	}
}
