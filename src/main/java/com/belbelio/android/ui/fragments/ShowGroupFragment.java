/*
 * Lists the stored chat groups except the one whose id matches AppSettings homeScreenGroupId, lets
 * the user rename a group in place, delete it with the row's right-hand button, and add a new one
 * from a list footer. Every add, rename and delete, and also onResume, calls updateList, which
 * reloads mGroups from the storage API and notifies the adapter, so the list always reflects
 * storage rather than local edits. The footer holds two views, mEtFooter and mAddContactLayout,
 * that are toggled so only one is visible at a time; both footer and row handlers reset them.
 * onCreate builds the adapter before onViewCreated adds the footer and then attaches the adapter.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.internal.innerapi.ChatRecord;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;

public class ShowGroupFragment extends BaseListFragment {

	/**
	 * Created in onCreate and attached to the list in onViewCreated; it reads mGroups on every
	 * call, so replacing that field and notifying is enough to refresh.
	 */
	private AddListDialogGroupAdapter mAdapter;
	private ZalteriaEditText mEtFooter;
	private View mAddContactLayout;
	/**
	 * Starts empty so getCount is 0 until the first updateList. updateList swaps in a new list and
	 * never leaves it null.
	 */
	private ArrayList<ChatRecord> mGroups = new ArrayList<ChatRecord>();

	public class AddListDialogGroupAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public AddListDialogGroupAdapter() {
			mLayoutInflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids shift down by one after a group above is
			// deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			// A recycled row reuses the holder stored in its tag. Only a new row is inflated and
			// looked up.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.my_profile_add_group_list_row, null);
				holder.editText = (ZalteriaEditText) convertView.findViewById(R.id.contact_list_popup_dialog_row_nametv);
				holder.rightImv = (RelativeLayout) convertView.findViewById(R.id.contact_list_popup_dialog_row_rightimagev);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ChatRecord contactGroup = mGroups.get(position);
			String groupName = AppUtils.getGroupDisplayName(contactGroup);
			holder.editText.setText(groupName);

			final EditText renameEditText = holder.editText;

			// Listeners are rebuilt on every bind so a recycled row acts on the group now at this
			// position, not the one it last showed.
			OnGroupItemClickListener groupClickListener = new OnGroupItemClickListener(contactGroup);
			holder.rightImv.setOnClickListener(groupClickListener);
			renameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// A hardware Enter key arrives as IME_NULL, which equals
					// IME_ACTION_UNSPECIFIED (0), so both it and the soft Done key commit the
					// rename.
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
						if (!TextUtils.isEmpty(renameEditText.getText().toString())) {
							InnerApiProvider.getStorageApi().updateName(contactGroup.getId(), renameEditText.getText().toString());
							updateList();
						} 
						
						// Committing a rename also puts the footer back to its "add" state, in
						// case the add field was open.
						mEtFooter.setVisibility(View.GONE);
						mAddContactLayout.setVisibility(View.VISIBLE);
						
						hideKeyBoard(renameEditText);
						getListView().requestFocus();
					}
					// Returns false so the TextView still runs its own default handling of the
					// editor action.
					return false;
				}
			});
			// Tapping anywhere on the row moves focus into that row's name field and asks for the
			// keyboard.
			OnTextItemClickListener textListener = new OnTextItemClickListener(holder.editText);
			convertView.setOnClickListener(textListener);
			return convertView;
		}

		public class ViewHolder {
			ZalteriaEditText editText;
			RelativeLayout rightImv;
		}

		public class OnTextItemClickListener implements View.OnClickListener {
			private EditText mEditText;

			public OnTextItemClickListener(EditText editText) {
				this.mEditText = editText;
			}

			@Override
			public void onClick(View view) {
				// The list takes focus first, then the field, so the keyboard request targets the
				// field.
				getListView().requestFocus();
				showKeyBoard(mEditText);
				mEditText.requestFocus();
			}
		}

		public class OnGroupItemClickListener implements View.OnClickListener {
			private ChatRecord mContactGroup;

			public OnGroupItemClickListener(ChatRecord contactGroup) {
				this.mContactGroup = contactGroup;
			}

			@Override
			public void onClick(View view) {
				// Deletes by id and reloads, so the row disappears and later positions move up.
				InnerApiProvider.getStorageApi().deleteGroup(mContactGroup.getId());
				updateList();
			}
		}
	}

	/**
	 * Builds the footer that switches between an "add" row and a text field. Creating a group
	 * happens only on Done or Enter with non-empty text. Empty text just closes the field.
	 */
	private void addFooterToList() {
		final LayoutInflater footerInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = footerInflater.inflate(R.layout.my_profile_add_group_list_footer, null, false);
		mEtFooter = (ZalteriaEditText) footerView.findViewById(R.id.addNewEditText);
		mAddContactLayout = footerView.findViewById(R.id.addContactLayout);
		mEtFooter.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					if (!TextUtils.isEmpty(mEtFooter.getText().toString())) {
						mEtFooter.setVisibility(View.GONE);
						mAddContactLayout.setVisibility(View.VISIBLE);
						// The group is created before updateList so the reload already contains
						// it.
						AppUtils.createUniqueGroup(mEtFooter.getText().toString());
						updateList();
					} else {
						mEtFooter.setVisibility(View.GONE);
						mAddContactLayout.setVisibility(View.VISIBLE);
					}
					hideKeyBoard(mEtFooter);
				}
				return false;
			}
		});
		// Initial state: only the "add" row is shown.
		mEtFooter.setVisibility(View.GONE);
		mAddContactLayout.setVisibility(View.VISIBLE);

		mAddContactLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears text left from an earlier cancelled entry before showing the field.
				mEtFooter.setText("");
				mEtFooter.setVisibility(View.VISIBLE);
				mAddContactLayout.setVisibility(View.GONE);
				mEtFooter.requestFocus();
				showKeyBoard(mEtFooter);
			}
		});
		getListView().addFooterView(footerView);
	}

	/**
	 * HIDE_NOT_ALWAYS hides the keyboard only if it was not opened explicitly. A null field is
	 * ignored.
	 */
	private void hideKeyBoard(EditText editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void showKeyBoard(EditText editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}
	/**
	 * True unless the "add" row currently holds focus.
	 */
	public boolean canClose() {
		return (!mAddContactLayout.isFocused()) ;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		mAdapter = new AddListDialogGroupAdapter();
	}

	/**
	 * Reloads all groups, treats a null result as empty, then drops the first group whose id
	 * equals homeScreenGroupId. For example ids [3, 7, 9] with home id 7 become [3, 9]. The break
	 * stops after one removal, so at most one group is hidden.
	 */
	private void updateList() {
		mGroups = InnerApiProvider.getStorageApi().getAllGroups();
		if (mGroups == null) {
			mGroups = new ArrayList<ChatRecord>();
		}
		for (int i = 0; mGroups != null && i < mGroups.size(); i++) {
			if (AppSettings.getInstance().homeScreenGroupId == mGroups.get(i).getId()) {
				mGroups.remove(i);
				 break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_my_profile_list_layout, null);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((BaseActivity) getActivity()).getSupportActionBar().setIcon(AppUtils.getAppResources().getDrawable(R.drawable.statusbar_icon));
		// Older ListView implementations accept footers only before setAdapter, so the footer is
		// added first.
		addFooterToList();
		getListView().setAdapter(mAdapter);

	}
}
