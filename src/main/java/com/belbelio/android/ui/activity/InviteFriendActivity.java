package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.InviteFriendFragment;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;

/**
 * Hosts InviteFriendFragment. The fragment starts the SMS composer from this activity with request
 * code 11999; when the composer returns, the numbers the fragment reported are sent to the server
 * as invitations, the result is passed on to the fragment and the screen closes.
 */
public class InviteFriendActivity extends BaseActivity implements InviteFriendFragment.OnInviteFrindItemSelected {

    public static final int REQUEST_CODE_SEND_INVITE_SMS = 11999;

    /** Numbers of the last selection, kept until the SMS composer returns. */
    private ArrayList<String> mInvitedNumbers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setCustomTitle(AppUtils.getAppString(R.string.COMMON_invite));
        if (savedInstanceState == null) {
            InviteFriendFragment fragment = new InviteFriendFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onSelected(ArrayList<String> numbers) {
        mInvitedNumbers = numbers;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SEND_INVITE_SMS) {
            // SMS apps do not report whether the message went out, so any return counts.
            if (mInvitedNumbers != null && !mInvitedNumbers.isEmpty()) {
                InnerApiProvider.getChatApi().inviteNumbers(mInvitedNumbers);
                AnalyticsTracker.logInvite("SMS");
                mInvitedNumbers = null;
            }
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
