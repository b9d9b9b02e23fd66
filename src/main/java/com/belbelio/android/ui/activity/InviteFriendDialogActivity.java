/*
 * Shows the invite-friends dialog over an otherwise empty container, passing the launch extras on
 * as its arguments, and finishes once the dialog calls onFinishDialog.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.InviteFriendsDialogFragment;

public class InviteFriendDialogActivity extends BaseFragmentActivity implements
        InviteFriendsDialogFragment.ZalteriaInviteFriendDialogCancelListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        // After recreation the fragment manager restores the dialog itself, so showing it again
        // would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        InviteFriendsDialogFragment inviteFriendsDialog = new InviteFriendsDialogFragment();
        inviteFriendsDialog.setArguments(getIntent().getExtras());
        inviteFriendsDialog.show(fragmentManager, "invite_friends");
    }

    @Override
    public void onFinishDialog() {
        finish();
    }

}
