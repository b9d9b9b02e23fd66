package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.CallAndMessageStats;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.SwitchBackground;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

public class SettingFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	// layouts
	RelativeLayout mRecentCallSelectLayout;
	RelativeLayout mMessageSelectLayout;
	RelativeLayout mContactSelectLayout;

	// switches
	SwitchCompat mCreditSwitchBtn;
	SwitchCompat mRecentCallSwitchBtn;
	SwitchCompat mMessageSwitchBtn;
	SwitchCompat mContactSwitchBtn;
	SwitchCompat mViewAsGridSwitchBtn;
	SwitchCompat mVocaContactSwitchBtn;

	// textviews
	ZalteriaTextView mRecentCallCountTV;
	ZalteriaTextView mMessageCountTV;
	ZalteriaTextView mContactCountTV;

	/**
	 * Looks up the views, sets their saved states and attaches the listeners.
	 */
	private void initLayout(View view)
	{
		SwitchBackground switchBackground = new SwitchBackground(mActivity);

		mCreditSwitchBtn = (SwitchCompat) view.findViewById(R.id.setting_layout_credit_switch);
		// Each switch gets its own drawable from createStateDrawable rather than one shared
		// instance, because a drawable keeps its own state and bounds for the view it draws on.
		mCreditSwitchBtn.setTrackDrawable(switchBackground.createStateDrawable());

		mRecentCallSwitchBtn = (SwitchCompat) view.findViewById(R.id.setting_layout_recent_call_switch);
		mRecentCallSwitchBtn.setTrackDrawable(switchBackground.createStateDrawable());

		mMessageSwitchBtn = (SwitchCompat) view.findViewById(R.id.setting_layout_msg_switch);
		mMessageSwitchBtn.setTrackDrawable(switchBackground.createStateDrawable());

		mContactSwitchBtn = (SwitchCompat) view.findViewById(R.id.setting_layout_contact_switch);
		mContactSwitchBtn.setTrackDrawable(switchBackground.createStateDrawable());

		mViewAsGridSwitchBtn = (SwitchCompat) view.findViewById(R.id.setting_layout_viewasgrid_switch);
		mViewAsGridSwitchBtn.setTrackDrawable(switchBackground.createStateDrawable());

		mVocaContactSwitchBtn = (SwitchCompat) view.findViewById(R.id.setting_layout_vocacontact_switch);
		mVocaContactSwitchBtn.setTrackDrawable(switchBackground.createStateDrawable());

		mRecentCallCountTV = (ZalteriaTextView) view.findViewById(R.id.setting_layout_recent_call_callcount_label);
		mMessageCountTV = (ZalteriaTextView) view.findViewById(R.id.setting_layout_msg_count_label);
		mContactCountTV = (ZalteriaTextView) view.findViewById(R.id.setting_layout_contact_count_label);

		mRecentCallSelectLayout = (RelativeLayout) view.findViewById(R.id.setting_layout_recent_call_select_layout);
		mMessageSelectLayout = (RelativeLayout) view.findViewById(R.id.setting_layout_msg_select_layout);
		mContactSelectLayout = (RelativeLayout) view.findViewById(R.id.setting_layout_contact_select_layout);

		// All three rows share this fragment as listener; onClick tells them apart by view id.
		mRecentCallSelectLayout.setOnClickListener(this);
		mContactSelectLayout.setOnClickListener(this);
		mMessageSelectLayout.setOnClickListener(this);

		// Saved states are applied before any change listener is attached, so these setChecked
		// calls do not fire onCheckedChanged and write the same values straight back.
		setViewStates();

		// Listeners are attached only after setViewStates, so only user toggles reach
		// onCheckedChanged.
		mCreditSwitchBtn.setOnCheckedChangeListener(this);
		mRecentCallSwitchBtn.setOnCheckedChangeListener(this);
		mMessageSwitchBtn.setOnCheckedChangeListener(this);
		mContactSwitchBtn.setOnCheckedChangeListener(this);
		mViewAsGridSwitchBtn.setOnCheckedChangeListener(this);
		mVocaContactSwitchBtn.setOnCheckedChangeListener(this);
	}

	/**
	 * called when the contact count has to be set
	 */
	private void setContactCount()
	{
		int count = CallAndMessageStats.getContactCount();

		// The contact count is shown as a bare number, with no singular or plural wording.
		mContactCountTV.setText(""+count);

	}

	/**
	 * called when the message count has to be set
	 */
	private void setMessageCount()
	{
		int count = CallAndMessageStats.getMessageCount();

		// Only exactly 1 takes the singular string; 0 and every other count use the plural one,
		// e.g. 0 and 5 both go through the plural format.
		if (count == 1)
		{
			mMessageCountTV.setText(StringUtils.formatResourceWithInt(R.string.START_SETTINGS_messages_num_singular, count));
		}
		else
		{
			mMessageCountTV.setText(StringUtils.formatResourceWithInt(R.string.START_SETTINGS_messages_num_plural, count));
		}
	}

	/**
	 * called to set the recent call count
	 */
	private void setRecentCallCount()
	{
		int count = CallAndMessageStats.getRecentCallCount();

		if (count == 1)
		{
			mRecentCallCountTV.setText(StringUtils.formatResourceWithInt(R.string.START_SETTINGS_recent_calls_num_calls_singular, count));
		}
		else
		{
			mRecentCallCountTV.setText(StringUtils.formatResourceWithInt(R.string.START_SETTINGS_recent_calls_num_calls_plural, count));
		}
	}

	/**
	 * called when we have to set up the views according to the saved values
	 */
	private void setViewStates()
	{
		mCreditSwitchBtn.setChecked(CallAndMessageStats.isCreditStatus());
		mRecentCallSwitchBtn.setChecked(CallAndMessageStats.isRecentCallStatus());
		mMessageSwitchBtn.setChecked(CallAndMessageStats.isMessageStatus());
		mContactSwitchBtn.setChecked(CallAndMessageStats.isContactStatus());
		mViewAsGridSwitchBtn.setChecked(CallAndMessageStats.isViewAsGridStatus());
		mVocaContactSwitchBtn.setChecked(CallAndMessageStats.isVocaContactStatus());

		setRecentCallCount();
		setMessageCount();
		setContactCount();
	}

	/**
	 * To start home edit group activity for result.
	 */
	private void startHomeEditGroupActivity(int selectedCount, String type, int requestCode)
	{
		Intent intent = new Intent(mActivity, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_HOME_EDIT_GROUP_ACTIVITY));
		// The result returns to onActivityResult under the given requestCode.
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the count selection screen for the given type, passing the
	 * currently selected count.
	 */
	private void startSettingsSelectCountActivity(int selectedCount, String type, int requestCode)
	{
		Intent intent = new Intent(mActivity, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_SETTINGS_SELECT_COUNT_ACTIVITY));
		Bundle bundle = new Bundle();
		// These keys are the ones SettingsSelectCountFragment reads from its arguments, and
		// "CURRENT_SELECTED_COUNT" is also the key of the returned count.
		bundle.putInt("CURRENT_SELECTED_COUNT", selectedCount);
		bundle.putString("SELECTED_TYPE", type);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional data
	 * from it. The <var>resultCode</var> will be RESULT_CANCELED if the
	 * activity explicitly returned that, didn't return any result, or crashed
	 * during its operation.
	 * <p/>
	 * 
	 * @param requestCode
	 *            <code>int</code> The integer request code originally supplied
	 *            to startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            <code>int</code> The integer result code returned by the child
	 *            activity through its setResult().
	 * @param data
	 *            <code>Intent</code> An Intent, which can return result data to
	 *            the caller (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// see which child activity is calling us back.

		if (resultCode == Activity.RESULT_OK && data != null)
		{
			// Request codes pair with onClick: 101 is messages, 102 is recent calls, 103 is
			// contacts. A cancelled or back-pressed screen gives RESULT_CANCELED, so the stored
			// counts stay unchanged.
			switch (requestCode)
			{
			case 102:
				// A missing extra is stored as 0 recent calls.
				int count = data.getIntExtra("CURRENT_SELECTED_COUNT", 0);
				CallAndMessageStats.setRecentCallCount(count);
				setRecentCallCount();
				break;
			case 103:
				
				// For contacts the result data is not read; the count is taken again from the
				// contacts cursor of the configured group.
				Cursor contacts = InnerApiProvider.getStorageApi().queryGroupMembers(AppSettings.getInstance().homeScreenGroupId);

				// A null cursor or a negative count is stored as 0.
				int countContact = contacts == null ? 0:contacts.getCount() <0? 0:contacts.getCount();
				if (contacts != null)
				{
					contacts.close();
				}
				CallAndMessageStats.setContactCount(countContact);
				setContactCount();
				break;
			case 101:
				// A missing extra is stored as 3 messages, unlike the 0 used for recent calls.
				int msgCount = data.getIntExtra("CURRENT_SELECTED_COUNT", 3);
				CallAndMessageStats.setMessageCount(msgCount);
				setMessageCount();
				break;
			}
		}
	}

	/**
	 * Called when a Fragment is first attached to its Activity. Called before
	 * OnCreate().
	 * 
	 * @param activity
	 * @see Activity
	 * 
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	/**
	 * Called when a switch is clicked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getId() == R.id.setting_layout_credit_switch)
		{
			CallAndMessageStats.setCreditStatus(isChecked);
		}
		else if (buttonView.getId() == R.id.setting_layout_recent_call_switch)
		{
			CallAndMessageStats.setRecentCallStatus(isChecked);
		}
		else if (buttonView.getId() == R.id.setting_layout_contact_switch)
		{
			CallAndMessageStats.setContactStatus(isChecked);
		}
		else if (buttonView.getId() == R.id.setting_layout_viewasgrid_switch)
		{
			CallAndMessageStats.setViewAsGridStatus(isChecked);
		}
		else if (buttonView.getId() == R.id.setting_layout_vocacontact_switch)
		{
			CallAndMessageStats.setVocaContactStatus(isChecked);
		}
		else if (buttonView.getId() == R.id.setting_layout_msg_switch)
		{
			CallAndMessageStats.setMessageStatus(isChecked);
		}
	}

	/**
	 * Called when the rows are clicked.
	 */
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.setting_layout_recent_call_select_layout)
		{
			startSettingsSelectCountActivity(CallAndMessageStats.getRecentCallCount(), "TYPE_RECENT_CALL", 102);
		}
		else if (view.getId() == R.id.setting_layout_msg_select_layout)
		{
			startSettingsSelectCountActivity(CallAndMessageStats.getMessageCount(), "TYPE_MESSAGE", 101);
		}
		else if (view.getId() == R.id.setting_layout_contact_select_layout)
		{
			// The contact row opens the group editor, not the count picker used by the other two
			// rows.
			startHomeEditGroupActivity(CallAndMessageStats.getContactCount(), "TYPE_CONTACT", 103);
		}
	}

	/**
	 * Called when a Fragment is first created.
	 * 
	 * @param savedInstanceState
	 * @see #onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Without this the fragment gets no onOptionsItemSelected calls, so the up arrow would not
		// be handled here.
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates and returns the view hierarchy associated with the fragment. This
	 * will be called between {@link #onCreate(Bundle)} and
	 * {@link #onActivityCreated(Bundle)}. A common pattern is to inflate a
	 * layout with the given inflater and return that hierarchy. The inflater is
	 * used to inflate the XML description of the components to add to the
	 * parent. The parent can be found with the given view, but should not be
	 * assumed to be attached yet.
	 * 
	 * @param inflater
	 * 
	 * @param container
	 * 
	 * @param savedInstanceState
	 * 
	 * @return <code>View</code> The top-level view in the hierarchy of the
	 *         resource.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mLayoutInflater = inflater;
		View view = inflater.inflate(R.layout.setting_fragment_layout, null);

		// The voca contacts label is the template with the voca free call type name put into it.
		String voca = AppUtils.getAppString(R.string.COMMON_call_type_voca_free);
		String vocaContact = StringUtils.formatResourceWithString(R.string.START_PAGE_SETTINGS_voca_contacts, voca);

		((ZalteriaTextView) view.findViewById(R.id.setting_layout_vocacontact_label)).setText(vocaContact);

		initLayout(view);

		return view;
	}

	/**
	 * This method will be called when an option menu item is selected. An item
	 * can be selected either from the action bar, the standard menu item
	 * selection area, or the options menu of an activity or fragment. This is a
	 * no-op if not overridden.
	 * 
	 * @param item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue;
		switch (item.getItemId())
		{
		// Up finishes the whole hosting activity rather than popping a back stack entry.
		case android.R.id.home:
			getActivity().finish();
			retValue = true;
			break;
		default:
			{
				// let parent handle all the other identifiers.
				retValue = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retValue;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Called <b><i>immediately after</i></b> onCreateView(LayoutInflater,
	 * ViewGroup, Bundle) has returned, but before any saved state has been
	 * restored in to the view. This gives fragments a chance to initialize
	 * themselves in the newly created view.
	 * 
	 * @param view
	 *            View The View returned by onCreateView(LayoutInflater, ...).
	 * @param savedInstanceState
	 *            Bundle If non-null, this fragment is being re-constructed from
	 *            a previous saved state as given here.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The host is assumed to be a BaseActivity; any other host makes this cast throw.
		BaseActivity activity = (BaseActivity) mActivity;
		// Enabling the up arrow is what makes android.R.id.home reach onOptionsItemSelected.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.setCustomTitle(AppUtils.getAppString(R.string.START_PAGE_SETTINGS_title));
		activity.getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
	}
}
