/*
 * Runs a phone dial pad: keypad buttons feed digits into a text field while the system soft
 * keyboard stays hidden. Each edit of four or more characters starts an asynchronous contact
 * lookup and a call-rate query, and their results fill a detail panel on the UI thread. Keys are
 * told apart by Integer tags on their container views, and both click paths read that tag to
 * choose an action. onGotContacts writes the panel tag (27 or 28), mContactName and
 * isZalteriaMobileNumber, which later decide what a panel tap does and which name goes with a
 * call. initView, run from onViewCreated, binds every view and must come before any handler runs.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.callator.android.R;
import com.belbelio.android.CallManager;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.widget.KeypadlessAutoResizeableKeypad;
import com.belbelio.android.widget.ZalteriaKeypadButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.List;

/**
 * Taps on tagged containers arrive through onClick, and reports from ZalteriaKeypadButton arrive
 * through the KeyClickListener methods; each handler looks up the sender's Integer tag.
 */
public class DialPadFragment extends BaseFragment implements View.OnClickListener, ZalteriaKeypadButton.KeyClickListener {

    private static final String TAG = DialPadFragment.class.getSimpleName();
    private static final boolean IS_DEBUGGING = false;
    /**
     * Set to the last number a call was started with. When the call key is pressed on an empty
     * field, startCall puts this number back into the field.
     */
    private String mPreviousDialedNumber;
    /**
     * Set true by onGotContacts only when some matched contact is a favorite, and set false on no
     * match or a lookup error; it is passed to startCall.
     */
    private boolean isZalteriaMobileNumber = false;
    private ZalteriaTextView tvContactName, tvAmountPerCall;
    private ImageView imgCountryFlag, addNewContactIcon, imgMobile;
    private LinearLayout contactDetailView;
    private KeypadlessAutoResizeableKeypad mDialNumbertv;
    /**
     * Built over the dial field in initView so that delete can send real key events, which remove
     * the character before the cursor instead of rewriting the whole text.
     */
    private BaseInputConnection mTextFieldInputConnection;
    /**
     * Label shown for the matched contact(s), handed to AppUtils.startCall as the callee name;
     * null while fewer than four characters are typed or nothing matched.
     */
    private String mContactName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mLayoutInflater = inflater;

        // Inflating with a null parent drops the parent's layout params, which is what the
        // SuppressLint annotation acknowledges.
        return inflater.inflate(R.layout.dialpad_fragment_layout, null);
    }

    /**
     * This hides the detail panel and blanks the name and rate. It does not reset the panel's tag
     * or isZalteriaMobileNumber.
     */
    private void emptyDialedDetails() {
        contactDetailView.setVisibility(View.INVISIBLE);
        tvContactName.setText("");
        tvAmountPerCall.setText("");

    }

    private void initView(View rootView) {

        mDialNumbertv = (KeypadlessAutoResizeableKeypad) rootView.findViewById(R.id.dialnumbertv);
        // The cursor stays hidden until the user taps a non-empty field or long-presses it, so
        // plain keypad entry shows no caret.
        mDialNumbertv.setCursorVisible(false);
        mDialNumbertv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(true);
                }

            }
        });
        // Keeps the system keyboard hidden so the on-screen keypad is the only way to type into
        // the field.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mDialNumbertv.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once the last character is removed the cursor is hidden again, going back to the
                // idle state.
                if (isDigitsEmpty()) {
                    mDialNumbertv.setCursorVisible(false);
                }

            }
        });
        mDialNumbertv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mDialNumbertv.setCursorVisible(true);
                // Returning false leaves the long press unconsumed, so the field's own long-press
                // handling, such as the text selection and paste menu, still runs.
                return false;
            }
        });
        // A pasted number gets the same contact and rate lookup as typed digits; an empty result
        // is skipped.
        mDialNumbertv.setPasteListener(new KeypadlessAutoResizeableKeypad.PasteListener() {

            @Override
            public void onPaste() {
                String number = mDialNumbertv.getText().toString();
                if (!TextUtils.isEmpty(number)) {
                    updateContactName(number);
                }

            }
        });
        // The true flag marks the connection as backed by a full editable field, which
        // sendKeyEvent needs in order to edit mDialNumbertv's text.
        mTextFieldInputConnection = new BaseInputConnection(mDialNumbertv, true);

        contactDetailView = (LinearLayout) rootView.findViewById(R.id.contact_detail_view);
        // The panel's tag is set later by onGotContacts; onClick reads it to either call the match
        // (28) or open the new-contact screen (27).
        contactDetailView.setOnClickListener(this);

        tvContactName = (ZalteriaTextView) rootView.findViewById(R.id.tvContactName);
        imgCountryFlag = (ImageView) rootView.findViewById(R.id.imgCountryFlag);
        imgMobile = (ImageView) rootView.findViewById(R.id.imgMobile);

        tvAmountPerCall = (ZalteriaTextView) rootView.findViewById(R.id.tvAmountPerCall);
        addNewContactIcon = (ImageView) rootView.findViewById(R.id.addNewContactIcon);

        // Hidden until updateContactName receives a number of at least four characters.
        contactDetailView.setVisibility(View.INVISIBLE);

        // Tags 0 to 9 are the digits, 10 is star, 11 is hash, 12 is delete and 14 is the call key;
        // the switch statements in onZarkKeyclick and onZalteriaLongClick are keyed on these
        // values.
        setOnClickLisenerForButton(0, R.id.dialpad_keyboard_digit_zero, rootView, R.id.btnZero);
        setOnClickLisenerForButton(1, R.id.dialpad_keyboard_digit_one, rootView, R.id.btnOne);
        setOnClickLisenerForButton(2, R.id.dialpad_keyboard_digit_two, rootView, R.id.btnTwo);
        setOnClickLisenerForButton(3, R.id.dialpad_keyboard_digit_three, rootView, R.id.btnThree);
        setOnClickLisenerForButton(4, R.id.dialpad_keyboard_digit_four, rootView, R.id.btnFour);
        setOnClickLisenerForButton(5, R.id.dialpad_keyboard_digit_five, rootView, R.id.btnFive);
        setOnClickLisenerForButton(6, R.id.dialpad_keyboard_digit_six, rootView, R.id.btnSix);
        setOnClickLisenerForButton(7, R.id.dialpad_keyboard_digit_seven, rootView, R.id.btnSeven);
        setOnClickLisenerForButton(8, R.id.dialpad_keyboard_digit_eight, rootView, R.id.btnEight);
        setOnClickLisenerForButton(9, R.id.dialpad_keyboard_digit_nine, rootView, R.id.btnNine);

        setOnClickLisenerForButton(10, R.id.dialpad_keyboard_star, rootView, R.id.dialpad_keyboard_star_imgv);
        setOnClickLisenerForButton(11, R.id.dialpad_keyboard_hash, rootView, R.id.dialpad_keyboard_hash_tv);

        setOnClickLisenerForButton(14, R.id.dialpad_keyboard_start_call, rootView, R.id.dialpad_keyboard_voip_call_imv);
        setOnClickLisenerForButton(12, R.id.dialpad_keyboard_delete_number, rootView, R.id.dialpad_keyboard_delete_imv);

        // startCall saves every dialed number in AppSettings, so recreating the view brings back
        // the last number and runs its lookup again.
        if (AppSettings.getInstance().dialedNumber != null) {
            mDialNumbertv.setText(AppSettings.getInstance().dialedNumber);
            updateContactName(AppSettings.getInstance().dialedNumber);
        }

    }

    private boolean isDigitsEmpty() {
        return mDialNumbertv.length() == 0;

    }

    /**
     * Inserts the key's string at the cursor. With "123" and the cursor after "1", pressing 5
     * gives "1523", and the lookup runs on the whole "1523".
     */
    private void setClickedDigit(int resourceID) {
        String strNumber = AppUtils.getAppString(resourceID);
        if (!TextUtils.isEmpty(strNumber)) {
            char digit = strNumber.charAt(0);
            // Only the first character of the resource string is played as a DTMF tone, while the
            // whole string is inserted.
            ZalteriaSdk.getTelephony().sendDtmfTone(digit);
            int offset = mDialNumbertv.getSelectionStart();

            mDialNumbertv.getText().insert(offset, strNumber);
            // This string is the text with the digit inserted at the cursor, and it is what the
            // contact and price lookup receives.
            String phoneNumber = mDialNumbertv.getText().toString();
            updateContactName(phoneNumber);

            // If the cursor sits at the very end after the insert, the caret is hidden again. An
            // insert in the middle leaves the caret visible so the user can see where editing
            // happens.
            int safeIndex = mDialNumbertv.length();
            if ((safeIndex == mDialNumbertv.getSelectionStart()) && (safeIndex == mDialNumbertv.getSelectionEnd())) {
                mDialNumbertv.setCursorVisible(false);
            }

        }
    }

    /**
     * Wires only the container's tag and click listener, with no inner keypad button attached.
     */
    private void setOnClickLisenerForButton(int viewTag, int layoutID, View rootView) {
        rootView.findViewById(layoutID).setTag(viewTag);
        rootView.findViewById(layoutID).setOnClickListener(this);
    }

    /**
     * The tag is set on the layout container, which is the click target. The inner
     * ZalteriaKeypadButton is linked to that container and reports key clicks back to this fragment.
     */
    private void setOnClickLisenerForButton(int viewTag, int layoutID, View rootView, int btnLayoutID) {
        View view = rootView.findViewById(layoutID);
        view.setTag(viewTag);
        rootView.findViewById(layoutID).setOnClickListener(this);
        ((ZalteriaKeypadButton) rootView.findViewById(btnLayoutID)).setParentView(view, this);
    }

    /**
     * Handles long presses reported by keypad buttons. Only zero (tag 0) and delete (tag 12) act;
     * other tags do nothing.
     */
    @Override
    public void onZalteriaLongClick(View v) {
        int viewTag;
        try {
            // A view with no tag unboxes null and throws NullPointerException, which is caught so
            // that such views are ignored.
            viewTag = (Integer) v.getTag();
        } catch (NullPointerException e) {
            return;
        }
        String oldNumber;
        // Long-pressing zero sends DTMF '0' and replaces the text with the old text plus '+'
        // appended at the end, regardless of the cursor; the cursor is put back at the end, where
        // setText would leave it at the start. Long-pressing delete clears everything.
        switch (viewTag) {
            case 0:
                char zeroDigit = '0';
                ZalteriaSdk.getTelephony().sendDtmfTone(zeroDigit);
                oldNumber = mDialNumbertv.getText() + "+";
                mDialNumbertv.setText(oldNumber);
                mDialNumbertv.setSelection(oldNumber.length());
                break;
            case 12:
                mDialNumbertv.setText("");
                emptyDialedDetails();
                break;

        }

    }

    @Override
    public void onZarkKeyclick(View v, boolean longpress) {
        int viewTag;
        try {
            viewTag = (Integer) v.getTag();
        } catch (NullPointerException npe) {

            return;
        }

        if (longpress) {
            switch (viewTag) {
                case 0:
                    setClickedDigit(R.string.dialpad_keyboard_digit_zero);
                    break;
                case 1:
                    setClickedDigit(R.string.dialpad_keyboard_digit_one);

                    break;
                case 2:
                    setClickedDigit(R.string.dialpad_keyboard_digit_two);

                    break;

                case 3:
                    setClickedDigit(R.string.dialpad_keyboard_digit_three);
                    break;

                case 4:
                    setClickedDigit(R.string.dialpad_keyboard_digit_four);
                    break;
                case 5:
                    setClickedDigit(R.string.dialpad_keyboard_digit_five);
                    break;
                case 6:
                    setClickedDigit(R.string.dialpad_keyboard_digit_six);
                    break;
                case 7:
                    setClickedDigit(R.string.dialpad_keyboard_digit_seven);
                    break;
                case 8:
                    setClickedDigit(R.string.dialpad_keyboard_digit_eight);
                    break;
                case 9:
                    setClickedDigit(R.string.dialpad_keyboard_digit_nine);
                    break;
                // Tag 15 starts a non-VoIP call, while tags 14 and 16 below start VoIP calls.
                case 15:
                    startCall(false, isZalteriaMobileNumber);
                    break;

                case 12:
                    // Only ACTION_DOWN is sent, and that is enough to delete one character before
                    // the cursor. When text is left, the lookup runs again on what remains.
                    mTextFieldInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    if (mDialNumbertv.getText().toString().length() >= 1) {

                        String phoneNumber = mDialNumbertv.getText().toString();
                        if (TextUtils.isEmpty(phoneNumber)) {
                            emptyDialedDetails();
                        } else {
                            updateContactName(phoneNumber);
                        }

                    }

                    break;
                case 11:
                    setClickedDigit(R.string.dialpad_keyboard_hash);

                    break;
                case 10:
                    setClickedDigit(R.string.dialpad_keyboard_star);
                    break;

                case 14:
                case 16:
                    startCall(true, isZalteriaMobileNumber);
                    break;
                case 13:
                    // Only when the detail view offers to add the dialed number as a new contact
                    if (contactDetailView.getTag() instanceof Integer == true && (Integer) contactDetailView.getTag() == 27) {
                        startNewContactFragment();
                    }
                    break;

            }
        }

    }

    /**
     * The number must pass AppUtils.isValidPhoneNumber, and no call may already be active, before
     * a call starts. Each started call is recorded in mPreviousDialedNumber and AppSettings and
     * logged with the "Keypad" source.
     */
    private void startCall(boolean typeVOIP, boolean isZalteriaMobile) {

        String number = mDialNumbertv.getText().toString();
        boolean isValid = AppUtils.isValidPhoneNumber(number);
        if (!isValid) {
            DialogUtils.showAlert(mActivity, AppUtils.getAppString(R.string.invalid_phone_number_alert));
        } else {

            // Only one call at a time is allowed: with a call active, the user gets a short toast
            // and nothing is dialed.
            if (!CallManager.getInstance().hasActiveCall()) {
                number = mDialNumbertv.getText().toString();
                if (!TextUtils.isEmpty(number)) {
                    mPreviousDialedNumber = number;
                    AppSettings.getInstance().dialedNumber = number;

                    AppUtils.startCall(mActivity, number, mContactName, typeVOIP);

                    AnalyticsTracker.logCallAttempt(typeVOIP, "Keypad");
                } else if (!TextUtils.isEmpty(mPreviousDialedNumber)) {
                    number = mPreviousDialedNumber;
                    mDialNumbertv.setText(number);
                }


            } else {
                String msg = "Secondary call is not supported";
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Opens the new-contact screen, whose activity class comes from the screen resolver, with the
     * dialed number in its extras. An empty field does nothing.
     */
    private void startNewContactFragment() {

        String phoneNumber = mDialNumbertv.getText().toString();
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(mActivity, (AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_NEW_CONTACT_ACTIVITY)));
            intent.putExtras(NewContactFragment.getExtraBundle(phoneNumber));
            startActivity(intent);
        }
    }

    /**
     * Numbers shorter than four characters hide the panel. For "12" the panel hides and
     * mContactName clears; for "1234" the panel shows and both the rate query and the contact
     * lookup start.
     */
    private void updateContactName(final String number) {
        if (!TextUtils.isEmpty(number) && number.length() >= 4) {

            contactDetailView.setVisibility(View.VISIBLE);
            updatePriceForDialNumber(number);
            // Success and error both end in onGotContacts. An error passes null, which is shown
            // the same as no match.
            ZalteriaSdk.getContactService().lookupContact(number, new Callbacks.ListCallback<ContactEntry>() {

                @Override
                public void onSuccess(List<ContactEntry> contactEntryList) {
                    onGotContacts(contactEntryList);
                }

                public void onError(final int errorCode, final String errorDesc) {
                    onGotContacts(null);
                }
            });
        } else {
            // Only the panel visibility and the name are reset here; the panel tag and
            // isZalteriaMobileNumber keep whatever the last lookup set.
            contactDetailView.setVisibility(View.INVISIBLE);
            mContactName = null;

        }
    }

    /**
     * The annotation covers setBackground, which is only reached on API 16 or later because of the
     * SDK check below.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updatePriceForDialNumber(final String number) {
        if (!TextUtils.isEmpty(number)) {
            MessagingService.StatsCallback statsCallback = new MessagingService.StatsCallback() {

                @Override
                public void onSuccess(final List<Float> chunkPriceList, final String countryIso, final boolean userCountry, final ZKTelephony.CallType type,
                                      final String currencyCode, final String number) {
                    // The rate callback may arrive off the UI thread, so the text view is updated
                    // through runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {

                        public void run() {
                            // The last entry of the chunk price list is shown as the per-call
                            // amount, formatted by FormatUtils with 3 as its numeric argument. An
                            // empty or null list blanks the rate.
                            if (chunkPriceList != null && chunkPriceList.size() > 0) {
                                String text = FormatUtils.formatAmount((chunkPriceList.get(chunkPriceList.size() - 1))
                                        .floatValue(), 3, true, false);

                                tvAmountPerCall.setText(text);

                            } else {
                                tvAmountPerCall.setText("");
                            }

                        }
                    });

                }

                // Errors are ignored, so the rate from the previous number stays on screen.
                @Override
                public void onError(int errCode, String errDesc) {

                }
            };

            // The session value for the number is used as a drawable name for the flag. When it
            // resolves to R.drawable.unknown, the flag's background is cleared and the view is
            // removed from layout.
            String CountryCode = InnerApiProvider.getChatApi().getSessionValue(number);
            int resID = AppUtils.getDrawableIdByName(CountryCode);

            if (R.drawable.unknown != resID) {
                imgCountryFlag.setImageResource(resID);
                imgCountryFlag.setVisibility(View.VISIBLE);
            } else {
                // View.setBackground exists only from API 16, so older devices use the older
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imgCountryFlag.setBackground(null);
                } else {
                    imgCountryFlag.setBackgroundDrawable(null);
                }

                imgCountryFlag.setVisibility(View.GONE);
            }

            // The query uses the app's currency code, and its result arrives later in
            // statsCallback.
            ZalteriaSdk.getMessagingService().queryCallRates(number, AppUtils.getCurrencyCode(), statsCallback, true);

        }
    }

    /**
     * Contact results are applied on the UI thread. Any favorite among the matches marks the
     * number as a Zalteria mobile number. The tag set on contactDetailView decides what a tap on the
     * panel does in onClick and for key 13.
     */
    public void onGotContacts(final List<ContactEntry> contacts) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (contacts != null && contacts.size() > 0) {

                    imgCountryFlag.setVisibility(View.GONE);
                    boolean isZalteriaFriend = false;
                    for (int i = 0; i < contacts.size(); i++) {
                        if (contacts.get(i).isFavorite()) {
                            isZalteriaFriend = true;
                            break;

                        }
                    }
                    // One match shows its label. Three matches show the first label followed by "
                    // and 2 others", because the count excludes the first entry.
                    if (contacts.size() == 1) {
                        tvContactName.setText(contacts.get(0).getLabel());
                    } else {
                        int count = contacts.size() - 1;
                        tvContactName.setText(contacts.get(0).getLabel() + " and " + (count) + " others");
                    }
                    // The name handed to a call is the panel text, so with several matches it
                    // includes the " and N others" suffix.
                    mContactName = tvContactName.getText().toString();
                    addNewContactIcon.setVisibility(View.GONE);
                    // Tag 28: call the matched contact, 27: add the number as a new contact
                    contactDetailView.setTag(28);
                    if (isZalteriaFriend) {
                        isZalteriaMobileNumber = true;
                    } else {
                        isZalteriaMobileNumber = false;
                    }
                    imgMobile.setVisibility(View.VISIBLE);
                    imgCountryFlag.setVisibility(View.GONE);

                } else {
                    // No match or a lookup error offers to add the number as a new contact and
                    // clears the name used for calls.
                    isZalteriaMobileNumber = false;
                    mContactName = null;
                    addNewContactIcon.setVisibility(View.VISIBLE);

                    tvContactName.setText(AppUtils.getAppString(R.string.COMMON_new_contact));
                    contactDetailView.setTag(27);
                    imgMobile.setVisibility(View.GONE);
                    imgCountryFlag.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs here because it needs the inflated view and mActivity's window.
        initView(view);
    }

    private boolean testIfNeeded() {
        return false;
    }

    @Override
    public void onClick(View view) {
        int id;
        try {
            id = (Integer) view.getTag();
        } catch (NullPointerException e) {
            return;
        }
        // Digit and control tags (0 to 14) are not listed here; their input arrives through
        // onZarkKeyclick from the keypad buttons.
        switch (id) {

            case 15:
                startCall(false, isZalteriaMobileNumber);
                break;
            case 16:
                startCall(true, isZalteriaMobileNumber);
                break;
            // Tapping the matched-contact panel (tag 28) always places a VoIP call with
            // isZalteriaMobile false. Tag 27 opens the new-contact screen.
            case 28:

                // Tapping the matched-contact panel always starts a VoIP call, with
                // isZalteriaMobile passed as false.
                startCall(true, false);

                break;
            case 27:
                startNewContactFragment();
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is null until onViewCreated runs. On return to the screen, the lookup runs
        // again so the panel matches the current text.
        if (mDialNumbertv != null) {
            updateContactName(mDialNumbertv.getText().toString());
        }
    }

    /**
     * Opens a dialog with the phone number, the rate text and the contact name currently on
     * screen. The method casts mActivity to MainActivity to get its support FragmentManager.
     */
    public void showFreeCallFailedDialog(String phone) {
        FragmentManager mgr = ((MainActivity) mActivity).getSupportFragmentManager();
        ZalteriaNumberDialDialogFragment dialog = new ZalteriaNumberDialDialogFragment();
        dialog.setArguments(ZalteriaNumberDialDialogFragment.getBundle(phone, tvAmountPerCall.getText().toString(),
                tvContactName.getText().toString()));
        dialog.show(mgr, "zalteriaNumberDialDialogFragment");
    }


}
