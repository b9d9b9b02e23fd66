package com.belbelio.android.widget.google.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.MultiAutoCompleteTextView;

import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.google.chips.recipientchip.ChipSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * The "To" field of a new message. Each picked contact is shown as a chip (a ChipSpan over the
 * text "name, "); whatever is typed after the last chip is a search text. The listener is told the
 * search text on every change, which contact's chip the user deleted, and when the keypad is
 * closed.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

    private static final String SEPARATOR = ", ";

    private MsgContactSelectionFragment.KeyPadHideListener mListener;
    /**
     * True while the text is changed from code, so the watcher does not report it as typing.
     */
    private boolean mChangingText = false;
    private final List<ChipSpan> mDeletedChips = new ArrayList<ChipSpan>();

    public RecipientEditTextView(Context context) {
        super(context);
        init();
    }

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipientEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new ChipWatcher());
    }

    public void setOnHideListener(MsgContactSelectionFragment.KeyPadHideListener listener) {
        mListener = listener;
    }

    /**
     * Adds a chip for the contact at the end, in place of any search text typed so far. name is
     * shown, or phoneNumber when name is empty.
     */
    public void addRecipient(String name, String phoneNumber, long contactId) {
        if (findChip(phoneNumber, contactId) != null) {
            return;
        }
        Editable text = getText();
        mChangingText = true;
        int searchStart = getSearchTextStart(text);
        boolean hadSearchText = searchStart < text.length();
        text.delete(searchStart, text.length());

        String label = TextUtils.isEmpty(name) ? phoneNumber : name;
        Recipient recipient = Recipient.fromNameAndAddress(label, phoneNumber, true, contactId);
        int start = text.length();
        text.append(label).append(SEPARATOR);
        ChipSpan chip = new ChipSpan(createChipDrawable(label), recipient, ImageSpan.ALIGN_BOTTOM);
        text.setSpan(chip, start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mChangingText = false;
        setSelection(text.length());
        // The search text was replaced by the chip, so the list goes back to all contacts.
        if (hadSearchText && mListener != null) {
            mListener.searchText("");
        }
    }

    /**
     * Removes the chip of this contact, if there is one.
     */
    public void removeRecipient(String phoneNumber, long contactId) {
        ChipSpan chip = findChip(phoneNumber, contactId);
        if (chip != null) {
            Editable text = getText();
            mChangingText = true;
            int start = text.getSpanStart(chip);
            int end = text.getSpanEnd(chip);
            text.removeSpan(chip);
            text.delete(start, end);
            mChangingText = false;
            setSelection(text.length());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back while the keypad is open closes the keypad; the list is refreshed for it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mListener != null) {
            mListener.updateList();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private ChipSpan findChip(String phoneNumber, long contactId) {
        Editable text = getText();
        for (ChipSpan chip : text.getSpans(0, text.length(), ChipSpan.class)) {
            Recipient recipient = chip.getRecipient();
            if (recipient.getContactId() == contactId && TextUtils.equals(recipient.getAddress(), phoneNumber)) {
                return chip;
            }
        }
        return null;
    }

    /**
     * The search text starts after the end of the last chip.
     */
    private static int getSearchTextStart(Editable text) {
        int start = 0;
        for (ChipSpan chip : text.getSpans(0, text.length(), ChipSpan.class)) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        return start;
    }

    /**
     * The chip: the label in white on a rounded box of the theme colour, as tall as a text line,
     * followed by a small gap.
     */
    private Drawable createChipDrawable(String label) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setColor(0xFFFFFFFF);
        float height = getLineHeight();
        float padding = height / 3f;
        int width = (int) Math.ceil(paint.measureText(label) + padding * 2);
        // A transparent gap after the box keeps neighbouring chips apart.
        int gap = (int) Math.ceil(padding);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width + gap), Math.max(1, (int) height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(ThemeUtils.getBaseColor());
        canvas.drawRoundRect(new RectF(0, 0, Math.max(1, width), bitmap.getHeight()), height / 2f, height / 2f, background);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = (bitmap.getHeight() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
        canvas.drawText(label, padding, baseline, paint);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /**
     * A deletion that touches a chip removes the whole chip, and the listener is told which
     * contact went; other edits report the new search text.
     */
    private class ChipWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mChangingText || count == 0 || !(s instanceof Spannable)) {
                return;
            }
            Spannable text = (Spannable) s;
            for (ChipSpan chip : text.getSpans(start, start + count, ChipSpan.class)) {
                if (text.getSpanEnd(chip) > start && text.getSpanStart(chip) < start + count) {
                    mDeletedChips.add(chip);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (mChangingText) {
                return;
            }
            if (!mDeletedChips.isEmpty()) {
                List<ChipSpan> deleted = new ArrayList<ChipSpan>(mDeletedChips);
                mDeletedChips.clear();
                mChangingText = true;
                for (ChipSpan chip : deleted) {
                    int start = text.getSpanStart(chip);
                    int end = text.getSpanEnd(chip);
                    text.removeSpan(chip);
                    if (start >= 0 && end > start) {
                        text.delete(start, end);
                    }
                }
                mChangingText = false;
                if (mListener != null) {
                    for (ChipSpan chip : deleted) {
                        mListener.removeSelectedContact(chip.getContactId());
                    }
                    mListener.updateList();
                }
                return;
            }
            if (mListener != null) {
                mListener.searchText(text.subSequence(getSearchTextStart(text), text.length()).toString().trim());
            }
        }
    }
}
