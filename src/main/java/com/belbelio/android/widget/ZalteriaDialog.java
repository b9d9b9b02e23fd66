/*
 * Shows an AlertDialog built from an inflated custom layout. The nested builder collects the
 * title, message, button labels, listeners, cancelable flag and alignment, and show() creates and
 * displays the dialog. The constructor hides the title frame when the title is blank and the
 * button frame when both labels are null. It tags each shown button and makes the dialog its click
 * listener, and onClick runs the matching builder listener and then dismisses. setOnShowListener
 * keeps the caller's listener and registers the dialog itself, so onShow forwards to it.
 */
package com.belbelio.android.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.util.ThemeUtils;

/**
 * AlertDialog with a custom layout filled from ZalteriaDialogBuilder. It is built only by the
 * builder's show().
 */
public class ZalteriaDialog extends AlertDialog implements DialogInterface.OnShowListener, View.OnClickListener {
	/**
	 * Chooses where the title text sits: setTextAlignment is used on API 17 and later, gravity on
	 * earlier releases.
	 */
	public static enum Alignment {
		START, CENTER, END
	}

	/**
	 * The caller's show listener; onShow calls it, since the listener registered with the
	 * framework is always this dialog.
	 */
	private DialogInterface.OnShowListener userShowListener;
	private final ZalteriaDialogBuilder builder;
	private final View contentView;
	private View positiveButton;
	private TextView titleView;
	private ImageView iconView;
	private View titleFrame, negativeButton;

	/**
	 * START and any unlisted value both fall to the default, Gravity.START.
	 */
	private static int gravity(Alignment gravity) {
		switch (gravity) {
		case CENTER:
			return Gravity.CENTER_HORIZONTAL;
		case END:
			return Gravity.END;
		default:
			return Gravity.START;
		}
	}

	private ZalteriaDialog(ZalteriaDialogBuilder builder) {
		// Wrapping the context applies the dialog style, so getContext() returns the themed
		// context used for inflating the layout and for resolveColor.
		super(new ContextThemeWrapper(builder.context, R.style.zaarkdialogfragment));
		this.builder = builder;
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.zalteria_custom_dialog, null);
		setCancelable(builder.cancelable);
		titleView = (TextView) contentView.findViewById(R.id.title);
		iconView = (ImageView) contentView.findViewById(R.id.icon);
		titleFrame = contentView.findViewById(R.id.titleFrame);

		final TextView content = (TextView) contentView.findViewById(R.id.content);
		content.setText(builder.message);
		// Lets links carried as spans in the message respond to taps.
		content.setMovementMethod(new LinkMovementMethod());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			titleView.setTextAlignment(textAlignment(builder.gravity));
		} else {
			titleView.setGravity(gravity(builder.gravity));
		}
		// The icon is hidden in every case.
		iconView.setVisibility(View.GONE);

		// A null title, or one that is only whitespace, hides the whole title frame rather than
		// leaving an empty heading.
		if (builder.title == null || builder.title.toString().trim().length() == 0)
			titleFrame.setVisibility(View.GONE);
		else {
			titleView.setText(builder.title);
		}

		// Fill buttons
		if (builder.positiveText == null && builder.negativeText == null) {
			final View view = contentView.findViewById(R.id.buttonFrame);

			view.setVisibility(View.GONE);
		} else {
			contentView.findViewById(R.id.buttonFrame).setVisibility(View.VISIBLE);
			positiveButton = contentView.findViewById(R.id.buttonPositive);
			TextView child;
			if (builder.positiveText != null) {
				// Each button is a FrameLayout whose first child is the label TextView; the casts
				// fail if the layout changes that structure.
				child = (TextView) ((FrameLayout) positiveButton).getChildAt(0);
				child.setText(builder.positiveText);
				// A base colour of 0 makes createButtonColors fall back to the theme's
				// textColorPrimary.
				child.setTextColor(createButtonColors(ThemeUtils.getBaseColor()));
				// onClick picks the action by this tag, so the strings must match the ones it
				// compares against.
				positiveButton.setTag("positive");
				positiveButton.setOnClickListener(this);
			} else
				positiveButton.setVisibility(View.GONE);
			negativeButton = contentView.findViewById(R.id.buttonNegative);
			if (builder.negativeText != null) {
				child = (TextView) ((FrameLayout) negativeButton).getChildAt(0);
				child.setText(builder.negativeText);
				child.setTextColor(createButtonColors(ThemeUtils.getBaseColor()));
				negativeButton.setTag("negative");
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setOnClickListener(this);
			} else
				negativeButton.setVisibility(View.GONE);

		}

		setView(contentView);
		// On API 10 and older the dialog forces the inverse background and sets black title and
		// message text.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			setInverseBackgroundForced(true);
			titleView.setTextColor(Color.BLACK);
			content.setTextColor(Color.BLACK);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static int textAlignment(Alignment gravity) {
		switch (gravity) {
		case CENTER:
			return View.TEXT_ALIGNMENT_CENTER;
		case END:
			return View.TEXT_ALIGNMENT_VIEW_END;
		default:
			return View.TEXT_ALIGNMENT_VIEW_START;
		}
	}

	private int withAlpha(int inputColor, float alpha) {
		// Only the alpha channel is scaled: opaque 255 times 0.4 rounds to 102, while red, green
		// and blue stay unchanged.
		return Color.argb(Math.round(Color.alpha(inputColor) * alpha), Color.red(inputColor), Color.green(inputColor), Color.blue(inputColor));
	}

	private int resolveColor(Context context, int attr) {
		return resolveColor(context, attr, 0);
	}

	private int resolveColor(Context context, int attr, int fallback) {
		// Reads a single theme attribute and returns the fallback when it is unset; the finally
		// block recycles the TypedArray even if getColor throws.
		final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}

	private ColorStateList createButtonColors(int posColor) {
		final int fallbackButtonColor = resolveColor(getContext(), android.R.attr.textColorPrimary);
		if (posColor == 0) {
			posColor = fallbackButtonColor;
		}
		// ColorStateList uses the first spec that matches, and the empty spec matches everything,
		// so the disabled spec must come first.
		final int[][] states = new int[][] { new int[] { -android.R.attr.state_enabled }, // disabled
				new int[0] // enabled
		};
		final int[] colors = new int[] { withAlpha(posColor, 0.4f), // disabled
				posColor // enabled
		};
		return new ColorStateList(states, colors);
	}

	@Override
	public void onClick(View v) {

		final String tag = (String) v.getTag();

		// Comparing with == works here because the tags are the same string literals set in the
		// constructor.
		if (tag == "positive") {
			if (builder.positiveListener != null)
				builder.positiveListener.onClick();
			// The dialog is dismissed even when no listener was given.
			dismiss();
		} else if (tag == "negative") {
			if (builder.negativeListener != null)
				builder.negativeListener.onClick();

			dismiss();
		}

	}

	@Override
	public void onShow(DialogInterface dialog) {
		if (userShowListener != null) {
			userShowListener.onShow(dialog);
		}

	}

	@Override
	public final void setOnShowListener(OnShowListener listener) {
		userShowListener = listener;
		super.setOnShowListener(this);
	}

	@Override
	public final void setTitle(CharSequence text) {
		titleView.setText(text);
	}

	public static class ZalteriaDialogBuilder {
		protected final Context context;
		protected CharSequence positiveText;
		protected CharSequence negativeText;
		protected PositiveListener positiveListener;
		protected NegativeListener negativeListener;
		/**
		 * Dialogs can be cancelled and titles are start-aligned unless these defaults are changed.
		 */
		protected boolean cancelable = true;
		protected CharSequence title;
		protected CharSequence message;
		protected Alignment gravity = Alignment.START;

		public ZalteriaDialogBuilder(Context context) {
			this.context = context;
		}

		private ZalteriaDialog buildDialog() {
			return new ZalteriaDialog(this);
		}

		public ZalteriaDialogBuilder setMessage(int messageRes) {
			setMessage(context.getString(messageRes));
			return this;
		}

		public ZalteriaDialogBuilder setMessage(CharSequence message) {

			this.message = message;
			return this;
		}

		public ZalteriaDialogBuilder setPositiveText(int resId) {
			setPositiveText(context.getString(resId));
			return this;
		}

		public ZalteriaDialogBuilder setPositiveText(CharSequence text) {

			positiveText = text;
			return this;
		}

		public ZalteriaDialogBuilder setNegativeText(int resId) {
			// Only ids above 0 are looked up, so passing 0 leaves any earlier negative text in
			// place; the other int setters look up any id they are given.
			if (resId > 0)
				setNegativeText(context.getString(resId));
			return this;
		}

		public ZalteriaDialogBuilder setNegativeText(CharSequence text) {
			negativeText = text;
			return this;
		}

		public ZalteriaDialogBuilder setNegativeListener(NegativeListener listener) {
			this.negativeListener = listener;
			return this;
		}

		public ZalteriaDialogBuilder setPositiveListener(PositiveListener listener) {
			this.positiveListener = listener;
			return this;
		}

		public ZalteriaDialogBuilder setTitle(int resId) {
			setTitle(context.getString(resId));
			return this;
		}

		public ZalteriaDialogBuilder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public ZalteriaDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public ZalteriaDialog show() {

			// Each call builds and shows a new dialog, so calling show twice opens two dialogs.
			final ZalteriaDialog dialog = buildDialog();
			dialog.show();
			return dialog;
		}

	}

	/**
	 * Called before the dialog dismisses itself; it receives no arguments.
	 */
	public interface NegativeListener {
		public void onClick();
	}

	public interface PositiveListener {
		public void onClick();
	}

}
