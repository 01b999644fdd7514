/*
 * Bridges a ProgressTask to LiveData that the UI can observe. attach gives the task a listener,
 * the view model's coroutine scope and the application context, then starts it. Values from the
 * task are posted to rawMessages and status messages to messages, with a status message first
 * clearing the raw value. stop and onCleared cancel the task's jobs, and clearMessages resets both
 * streams to null.
 */
package app.bluetooth2;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelKt;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MessageViewModel extends androidx.lifecycle.AndroidViewModel
{
	// Outcome reported by a task: a success flag with its text, delivered through
	// Listener.onMessage.
	public static final class StatusMessage
	{
		public StatusMessage (boolean success, String text)
		{
			this.success = success;
			this.text = text;
		}

		public final String getText ()
		{
			return text;
		}

		public final boolean isSuccess ()
		{
			return success;
		}

		private final String text;
		private final boolean success;
	}

	public static final class TitledText
	{
		public TitledText (String title, String body)
		{
			this.title = title;
			this.body = body;
		}

		public final String getTitle ()
		{
			return title;
		}

		public final String getBody ()
		{
			return body;
		}

		private final String body;
		private final String title;
	}

	public static final class TextWithFlag
	{
		public TextWithFlag (String text, boolean cancellable)
		{
			this.text = text;
			this.cancellable = cancellable;
		}

		public final String getText ()
		{
			return text;
		}

		public final boolean isCancellable ()
		{
			return cancellable;
		}

		private final String text;
		private final boolean cancellable;
	}

	// Callback a ProgressTask reports through: onValue for any value it produces, onMessage for a
	// status message.
	public interface Listener
	{
		void onValue (Object value);

		void onMessage (StatusMessage msg);
	}

	public MessageViewModel (final Application app)
	{
		super (app);
	}

	// release the delegate's jobs
	@Override
	protected void onCleared ()
	{
		super.onCleared ();
		if (null != delegate)
			delegate.cancelJobs ();
	}

	// public

	public final void stop ()
	{
		if (null != delegate)
			delegate.cancelJobs ();
	}

	public final void clearMessages ()
	{
		// postValue lets this run off the main thread; observers then receive null and must handle
		// it.
		rawMessages.postValue (null);
		messages.postValue (null);
	}

	public final MutableLiveData<Object> getRawMessages ()
	{
		return rawMessages;
	}

	public final MutableLiveData<StatusMessage> getMessages ()
	{
		return messages;
	}

	// Forwarded to the attached task; ignored while nothing is attached.
	public final void setActive (boolean value)
	{
		if (null != delegate)
			delegate.setActive (value);
	}

	public final void attach (ProgressTask t)
	{
		// The listener, scope and context are set before start, since the task may report as soon
		// as it runs.
		delegate = t;
		if (null != delegate)
			delegate.setNotifier (callback);
		if (null != delegate)
			delegate.setScope (ViewModelKt.getViewModelScope (this));
		if (null != delegate)
		{
			Application app = getApplication (); // set a context for the delegate
			delegate.setContext (app);
		}
		if (null != delegate)
			delegate.start ();
	}

	// internal

	private final MutableLiveData<Object> rawMessages = new MutableLiveData<> ();
	private final MutableLiveData<StatusMessage> messages = new MutableLiveData<> ();

	private final Listener callback = new Listener ()
	{
		@Override
		public void onValue (Object value)
		{
			rawMessages.postValue (value);
		}

		@Override
		public void onMessage (StatusMessage msg)
		{
			rawMessages.postValue (null); // clear the last value before publishing the message
			messages.postValue (msg);
		}
	};

	private ProgressTask delegate;
}
