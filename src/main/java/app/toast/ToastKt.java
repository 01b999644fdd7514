/*
 * Shows short-duration toasts, either from a string resource id or from plain text, using the
 * given context.
 */
package app.toast;

import android.content.Context;
import android.widget.Toast;

@SuppressWarnings("unused")
public final class ToastKt
{

	public static final void showToastRes (Context context, final int resId)
	{
		Toast.makeText (context, resId, Toast.LENGTH_SHORT).show ();
	}

	public static final void showToastText (Context context, String text)
	{
		Toast.makeText (context, text, Toast.LENGTH_SHORT).show ();
	}
}
