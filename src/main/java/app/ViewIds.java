/*
 * Gathers view ids under plain constants so the screens and dialogs look up views through this one
 * class rather than through R directly. The lower-case group serves the dialogs and
 * SettingActivity, the upper-case group the two fragments; the case of a name says nothing about
 * its value.
 */
package app;

import com.ixdenix.fmtool.R;

/**
 * View ids by the names the screens and dialogs use; each is the R.id of the same view.
 */
public final class ViewIds
{
	// dialogs and SettingActivity
	public static final int radio = R.id.radio;
	/**
	 * ConfirmDialog finds its buttons through these two constants but compares clicks against
	 * R.id.confirm and R.id.cancel, so both must keep equalling those ids.
	 */
	public static final int confirm = R.id.confirm;
	public static final int cancel = R.id.cancel;
	public static final int title = R.id.title;
	public static final int tvTitle = R.id.tvTitle;
	public static final int blueline = R.id.blueline;
	public static final int container = R.id.container;
	public static final int pager = R.id.pager;
	public static final int indicator = R.id.indicator;

	// ControllerFragment and SortieFragment
	public static final int FRAME_BT = R.id.frame_bt;
	public static final int FRAME = R.id.frame;
	public static final int BT_LIST = R.id.bt_list;
	public static final int SEARCH = R.id.search;
	public static final int TYPE = R.id.type;
	public static final int OPER_TYPE = R.id.operType;
	public static final int WAIT_PANEL = R.id.wait_panel;
	public static final int PROGRESS = R.id.progress;
	public static final int SUBMIT = R.id.submit;
	public static final int COUNT = R.id.count;
}
