/*
 * Runs a delegate ProgressTask on this task's behalf. start passes it this task's context, scope
 * and a listener, then starts it. Values it reports are reposted through postData, each status
 * message becomes an onResult call, and cancelJobs cancels the jobs of both tasks.
 */
package app.bluetooth2;

@SuppressWarnings("WeakerAccess")
public abstract class BaseConnection extends ProgressTask
{
	public abstract void onResult (boolean success, String message);

	// ProgressTask

	@Override
	public void start ()
	{
		if (null != delegate)
			delegate.setContext (getContext ());
		if (null != delegate)
			delegate.setNotifier (callback);
		if (null != delegate)
			delegate.setScope (getScope ());
		if (null != delegate)
			delegate.start ();
	}

	@Override
	public void cancelJobs ()
	{
		super.cancelJobs ();
		if (null != delegate)
			delegate.cancelJobs ();
	}

	/**
	 * Should be set before start; with no delegate set, start does nothing.
	 */
	public final void setDelegate (ProgressTask t)
	{
		delegate = t;
	}

	// internal

	private final MessageViewModel.Listener callback = new MessageViewModel.Listener ()
	{
		@Override
		public void onValue (Object value)
		{
			postData (value);
		}

		@Override
		public void onMessage (MessageViewModel.StatusMessage msg)
		{
			onResult (msg.isSuccess (), msg.getText ());
		}
	};

	private ProgressTask delegate;
}
