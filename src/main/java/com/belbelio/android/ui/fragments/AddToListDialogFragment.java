/*
 * Lets the user pick one number of the current contact and then add it to or remove it from stored
 * groups, or create a new group holding it. The contact is read from AppSettings when the view is
 * created; if it is null the dialog stays empty. A single dynamic layout is rebuilt in stages.
 * First come number rows, with a free-call header when any number is verified. Then come group
 * rows, checked where the group already holds the selection, followed by a footer row that swaps
 * with a text field for a new list name. The selection fields set in the number stage are read by
 * the group stage and by the key listener.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.ChatRecord;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;
import java.util.List;

public class AddToListDialogFragment extends BaseDialogFragment {
	public interface OnListUpdateListener {
		public void onListUpdated( );
	}

	/**
	 * onAttach assigns this from the host activity, and the cast there throws ClassCastException
	 * if the activity does not implement the interface.
	 */
	private OnListUpdateListener mOnListUpdateListener;
	/**
	 * Reloaded from storage every time the group stage is built.
	 */
	private ArrayList<ChatRecord> mGroupList;
	private List<Contact> mIdentifiers;
	private ZalteriaEditText mNewNameEditText;
	private LinearLayout mDynamicLayout;
	private View mAddNewListRow;
	private View mEditTextRow;
	/**
	 * Chosen in addGroupNameView just before addNewListFooter. It is rounded on all corners when
	 * there are no groups, and only at the bottom when it sits below group rows. It is applied
	 * only when a footer or text row is first inflated.
	 */
	private int mFooterDrawableId;
    /**
     * Becomes true once any of the contact's numbers reports isVerified.
     */
    private boolean mHasZalteriaUser;
    private Drawable mThemeDrawable;

	/**
	 * Holds the chosen number's getUpdateTime value. Together with mSelectedNumber and
	 * mSelectedZalteria it identifies the selection when group members are looked up or created.
	 */
	private long mSelectedIdentifierId;
	private ContactEntry mZkContact;
	private String mSelectedNumber;
	/**
	 * Set to true only when the selection is made through the free-call header row.
	 */
	private boolean mSelectedZalteria;
    private String mSelectedName;
	/**
	 * Used only to delay showing the soft keyboard in addEditTextFooter.
	 */
	private Handler myHandler=new Handler( );

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		this.mOnListUpdateListener = (OnListUpdateListener) activity;
        // Tinted once here so that getListRow can reuse it for the free-call header icon.
        mThemeDrawable= ThemeUtils.getContextTintedDrawable( R.drawable.icon_freephone_white, activity );
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Kept for getListRow and the text row, which inflate later from click handlers.
		this.mLayoutInflator = inflater;

		// Inflated without a parent, hence the lint suppression above.
		final View rootView = inflater.inflate( R.layout.contact_popup_dialog_layout, null );
		mDynamicLayout = (LinearLayout) rootView.findViewById( R.id.contact_popup_dialog_dynamic_layout );
		mZkContact = AppSettings.getInstance( ).getContact( );

		// With no contact, no rows are added and no key listener is set.
		if( mZkContact != null ) {
			mIdentifiers = ZalteriaSdk.getContactService( ).getContactNumbers( mZkContact );

			// Stops at the first verified number. A null list leaves the flag false.
			for( int i = 0;mIdentifiers != null && i < mIdentifiers.size( );i++ ) {
				if( mIdentifiers.get( i ).isVerified( ) ) {
					mHasZalteriaUser = true;
					break;
				}
			}

            mSelectedName=mZkContact.getLabel();
			// Picks the first stage. With a verified number, or with zero or several numbers, the
			// user picks a number first. With exactly one unverified number, that number is
			// selected at once and the groups are shown, leaving mSelectedZalteria false. Example:
			// two unverified numbers give size 2, so number rows are shown.
			if( mHasZalteriaUser ) {
				addContactNumberRow( );
			} else {
				if( mIdentifiers != null && mIdentifiers.size( ) == 1 ) {
					mSelectedIdentifierId = mIdentifiers.get( 0 ).getUpdateTime( );
					mSelectedNumber = mIdentifiers.get( 0 ).getNumber( );
					addGroupNameView( );
				} else {
					addContactNumberRow( );
				}
			}

			// Registered only when a contact exists. Otherwise back and enter get the dialog's
			// default handling.
			setDialogOnKeyListener( );
		}

		return rootView;
	}

	/**
	 * Rebuilds the layout with one row per number, preceded by the free-call header when a
	 * verified number exists. The first row is rounded at the top only when there is no header,
	 * and the last row is rounded at the bottom and hides its divider. Example: with the header
	 * and 3 numbers, row 0 keeps the layout background and row 2 gets the bottom rounding. With
	 * one number and no header, the i == 0 branch wins, so that row is rounded only at the top.
	 */
	private void addContactNumberRow( ) {
		mDynamicLayout.removeAllViews( );

		if( mHasZalteriaUser )
			addVocaUserNumberHeader( );

		for( int i = 0;mIdentifiers != null && i < mIdentifiers.size( );i++ ) {
			final Contact identifier = mIdentifiers.get( i );
			boolean showFooter = true;

			if( i == (mIdentifiers.size( ) - 1) ) {
				showFooter = false;
			}

			View view = getListRow( identifier.getNumber( ), R.drawable.icon_mobile, 0, 0, showFooter );

			if( i == 0 && mHasZalteriaUser == false ) {
				view.setBackgroundResource( R.drawable.top_round_white_bg );
			} else if( i == mIdentifiers.size( ) - 1 ) {
				view.setBackgroundResource( R.drawable.bottom_round_white_bg );
			}

			view.setOnClickListener( new View.OnClickListener( ) {
				@Override
				public void onClick( View v ) {
					// A number tapped here is stored as non-free-call even if it is verified.
					mSelectedIdentifierId = identifier.getUpdateTime( );
					mSelectedNumber = identifier.getNumber( );
					mSelectedZalteria = false;
					addGroupNameView( );
				}
			} );

			mDynamicLayout.addView( view );
		}
	}

	@SuppressLint("InflateParams")
	private void addEditTextFooter( ) {
		// Removing the footer first makes the text row the last child, which the back-key handler
		// checks.
		mDynamicLayout.removeView( mAddNewListRow );

		// Inflated once and then reused, so later calls only clear and re-add it.
		if( mEditTextRow == null ) {
			mEditTextRow = mLayoutInflator.inflate( R.layout.contact_list_popup_edittext_row, null );
			mNewNameEditText = (ZalteriaEditText) mEditTextRow.findViewById( R.id.contact_list_popup_edittext_row_et );
			mEditTextRow.setBackgroundResource( mFooterDrawableId );
		}

		// Cleared so that a name typed earlier is not shown again.
		mNewNameEditText.setText( "" );
		mDynamicLayout.addView( mEditTextRow );
		// The keyboard request waits half a second and is skipped if the fragment has detached by
		// then. Focus is requested right away below.
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if( activity == null ) {
					return;
				}
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mNewNameEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);
		mNewNameEditText.requestFocus( );
	}

	/**
	 * Builds the group stage from storage. Each group gets a row with a check mark when
	 * findGroupMemberId returns a non-negative id for the current selection, and the footer
	 * follows. Tapping a group row toggles membership and closes the dialog.
	 */
	private void addGroupNameView( ) {
		mGroupList = InnerApiProvider.getStorageApi( ).getAllGroups( );
		//-- Remove the old rows
		mDynamicLayout.removeAllViews( );

		// A null list takes the else branch, adds no group rows and uses the bottom-rounded
		// footer.
		if( mGroupList != null && mGroupList.size( ) == 0 ) {
			mFooterDrawableId = R.drawable.round_corner_white_bg;
			addNewListFooter( );
		} else {
			//-- Add the ZKContactGroup Rows
			for( int i = 0;mGroupList != null && i < mGroupList.size( );i++ ) {
				final ChatRecord zKContactGroup = mGroupList.get( i );
				long chatEntryId = InnerApiProvider.getStorageApi( ).findGroupMemberId( zKContactGroup.getId( ), mSelectedIdentifierId, mSelectedNumber, mSelectedZalteria );
				String joinedName = AppUtils.getGroupDisplayName( zKContactGroup );
				View row;

				// A negative id means the selection is not a member of that group.
				if( chatEntryId >= 0 ) {
					row = getListRow( joinedName, 0, R.drawable.check_mark, AppUtils.getAppResources( ).getColor( R.color.contact_list_popup_dialog_row_joingroup_color ), true );
				} else {
					row = getListRow( joinedName, 0, 0, 0, true );
				}

				if( i == 0 ) {
					row.setBackgroundResource( R.drawable.top_round_white_bg );
				} else if( i == mGroupList.size( ) - 1 ) {
					row.setBackgroundResource( R.drawable.bottom_round_white_bg );
				}

				row.setOnClickListener( new View.OnClickListener( ) {
					@Override
					public void onClick( View v ) {
						// Looks up the membership again at tap time instead of reusing
						// chatEntryId, so the toggle follows what is currently stored.
						long savedId = InnerApiProvider.getStorageApi( ).findGroupMemberId( zKContactGroup.getId( ), mSelectedIdentifierId, mSelectedNumber, mSelectedZalteria );

						if( savedId >= 0 ) {
							InnerApiProvider.getStorageApi( ).deleteGroupMember( savedId );
						} else {
							// Combines the contact's id with the selection fields. mSelectedName
							// is the contact label set in onCreateView.
							long contactId = mZkContact.getId( );
							ChatEntry entry = new ChatEntry( zKContactGroup.getId( ), contactId, mSelectedIdentifierId, mSelectedNumber, mSelectedName, mSelectedZalteria );
							InnerApiProvider.getStorageApi( ).addGroupMember( entry );
						}

						dismiss( );
					}
				} );

				mDynamicLayout.addView( row );
			}

			mFooterDrawableId = R.drawable.bottom_round_white_bg;
			addNewListFooter( );
		}
	}

	/**
	 * Puts the footer row back in place of the text row. It is used when the group stage is built
	 * and when back is pressed from the text field.
	 */
	private void addNewListFooter( ) {
		if( mEditTextRow != null ) {
			mDynamicLayout.removeView( mEditTextRow );
		}

		// Created once, so its background and click handler are fixed at that point.
		if( mAddNewListRow == null ) {
			mAddNewListRow = getListRow( AppUtils.getAppString( R.string.COMMON_add_new_list ), R.drawable.addsmall, 0, 0, false );
			mAddNewListRow.setBackgroundResource( mFooterDrawableId );

			mAddNewListRow.setOnClickListener( new View.OnClickListener( ) {
				@Override
				public void onClick( View v ) {
					addEditTextFooter( );
				}
			} );
		}

		mDynamicLayout.addView( mAddNewListRow );
	}

	/**
	 * Adds a header row for free calling. Tapping it selects the first verified number in list
	 * order, marks the selection as free-call and moves to the group stage.
	 */
	private void addVocaUserNumberHeader( ) {
		View view = getListRow( AppUtils.getAppString( R.string.COMMON_free_call ), R.drawable.free_call_icon,
				0, ThemeUtils.getBaseColor(), true );
		view.setBackgroundResource( R.drawable.top_round_white_normal );

		view.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick( View v ) {
				// mIdentifiers is non-null here because this header is added only after a verified
				// number was found in it.
				for( int i = 0;i < mIdentifiers.size( );i++ ) {
					Contact identifier = mIdentifiers.get( i );

					if( identifier.isVerified( ) ) {
						mSelectedIdentifierId = identifier.getUpdateTime( );
						mSelectedNumber = identifier.getNumber( );
						mSelectedZalteria = true;
						addGroupNameView( );
						break;
					}
				}
			}
		} );

		mDynamicLayout.addView( view );
	}

	@SuppressLint("InflateParams")
	private View getListRow( String text, int leftImageId, int rightImageId, int textColor, boolean showFooter ) {
		View view = mLayoutInflator.inflate( R.layout.contact_list_popup_dialog_row, null );
		ZalteriaTextView textView = (ZalteriaTextView) view.findViewById( R.id.contact_list_popup_dialog_row_nametv );

		if( textColor != 0 ) {
			textView.setTextColor( textColor );
		}

		textView.setText( text );

		if( leftImageId != 0 ) {
			ImageView leftImageView = (ImageView) view.findViewById( R.id.contact_list_popup_dialog_row_leftimagev );
            if(leftImageId== R.drawable.free_call_icon){
                leftImageView.setImageDrawable(mThemeDrawable);
            }else {
                leftImageView.setImageResource(leftImageId);
            }
			leftImageView.setVisibility( View.VISIBLE );
		}

		if( rightImageId != 0 ) {
			ImageView rightImageView = (ImageView) view.findViewById( R.id.contact_list_popup_dialog_row_rightimagev );
			rightImageView.setImageResource( rightImageId );
			rightImageView.setVisibility( View.VISIBLE );
		}

		if( showFooter == false ) {
			view.findViewById( R.id.contact_list_popup_dialog_row_footer_view ).setVisibility( View.GONE );
		}

		return view;
	}


	/**
	 * Relies on mActivity from BaseDialogFragment.onAttach, and does nothing if the text row was
	 * never inflated.
	 */
	private void hideKeyBoard( ) {
		if( mEditTextRow != null ) {
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( mEditTextRow.getWindowToken( ), InputMethodManager.HIDE_NOT_ALWAYS );
		}
	}

	private void setDialogOnKeyListener( ) {
		getDialog( ).setOnKeyListener( new DialogInterface.OnKeyListener( ) {
			@Override
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
				// Only key-down is handled, so the matching key-up returns false.
				if( event.getAction( ) == KeyEvent.ACTION_DOWN ) {
					switch( keyCode ) {
						case KeyEvent.KEYCODE_BACK:
							// The last child shows which stage is on screen. When it is the text
							// row, back returns to the footer instead of closing the dialog.
							View view = mDynamicLayout.getChildAt( mDynamicLayout.getChildCount( ) - 1 );

							if( view == mEditTextRow ) {
								addNewListFooter( );
							} else {
								dismiss( );
							}

							return true;

						case KeyEvent.KEYCODE_ENTER:
						case KeyEvent.KEYCODE_DPAD_CENTER:
							// Enter pressed before the text row has ever been inflated is not
							// consumed.
							if( mNewNameEditText == null ) {
								break;
							}
							// Passes the typed text to AppUtils.createUniqueGroup and adds the
							// current selection under the group id it returns.
							long groupId = AppUtils.createUniqueGroup( mNewNameEditText.getText( ).toString( ) );
							long contactId = mZkContact.getId( );
							final ChatEntry entry = new ChatEntry( groupId, contactId, mSelectedIdentifierId, mSelectedNumber, mSelectedName, mSelectedZalteria );
							InnerApiProvider.getStorageApi( ).addGroupMember( entry );
							hideKeyBoard( );
							dismiss( );

							return true;
						default:
							break;
					}
				}

				return false;
			}
		} );
	}

    private void showUpdate(){
        if(mOnListUpdateListener!=null){
            mOnListUpdateListener.onListUpdated();
        }
    }

	/**
	 * Notifies the host on every detach, whether or not anything changed.
	 */
	@Override
	public void onDetach(){
		super.onDetach();
		showUpdate();
	}

    /**
     * Calls the target fragment's onResume directly so that it can refresh after membership
     * changes.
     */
    @Override
    public void onDismiss( DialogInterface dialog ) {
        super.onDismiss( dialog );

        if( getTargetFragment( ) != null ) {
            getTargetFragment( ).onResume( );
        }
    }
}
