/*
 * Marks matches in its text as tappable spans each time the text is set. For each enabled mode, in
 * the order it was enabled, a pattern runs over the text, and every match not already covered by a
 * span gets one. That span reports the mode, the matched text and its position to the listener.
 * The order of setModeType calls therefore decides which mode wins where matches overlap.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view that turns hashtags (mode 0), links (2), contacts (4, e-mail addresses and phone
 * numbers) and the custom patterns (5) of its text into taps reported to its listener.
 */
public class MelvovioTextView extends TextView {

	public static final int MODE_HASHTAG = 0;
	public static final int MODE_LINK = 2;
	public static final int MODE_CONTACT = 4;
	public static final int MODE_CUSTOM = 5;

	public interface OnLinkClickListener {
		void onLinkClick(Context context, int type, String text, int start, int end);
	}

	private final List<Integer> modes = new ArrayList<>();
	private List<String> customPatterns = new ArrayList<>();
	private OnLinkClickListener listener;

	public MelvovioTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void setModeType(int mode) {
		// Adding a mode twice has no effect; modes and patterns take effect at the next setText,
		// so they must be set before the text.
		if (!modes.contains(mode)) {
			modes.add(mode);
		}
	}

	public void setCustomPattern(List<String> patterns) {
		customPatterns = patterns;
	}

	public void setClickListener(OnLinkClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// The view's own constructor sets its text before the fields exist.
		if (modes == null || text == null) {
			super.setText(text, type);
			return;
		}
		SpannableString spannable = new SpannableString(text);
		for (int mode : modes) {
			if (mode == MODE_CUSTOM) {
				for (String custom : customPatterns) {
					// Each custom text is matched literally, and only where no word character
					// follows, so ab matches in "ab." but not at the start of "abc".
					addSpans(spannable, Pattern.compile(Pattern.quote(custom) + "(?![\\w])"), mode);
				}
			} else {
				addSpans(spannable, patternOf(mode), mode);
			}
		}
		super.setText(spannable, BufferType.SPANNABLE);
	}

	private static Pattern patternOf(int mode) {
		switch (mode) {
			case MODE_HASHTAG:
				return Pattern.compile("#\\w+");
			case MODE_LINK:
				return Patterns.WEB_URL;
			default:
				// Any mode other than hashtag and link lands here, and custom never does because
				// setText handles it. A contact is an e-mail address or a phone number: an
				// optional +, then at least eight digits or spaces that begin and end with a
				// digit, such as +12 345 678.
				return Pattern.compile(Patterns.EMAIL_ADDRESS.pattern() + "|\\+?\\d[\\d ]{6,}\\d");
		}
	}

	private void addSpans(SpannableString spannable, Pattern pattern, final int mode) {
		Matcher matcher = pattern.matcher(spannable);
		while (matcher.find()) {
			final int start = matcher.start();
			final int end = matcher.end();
			// A part already taken (an e-mail address is no link, a mention no hashtag) stays as it is.
			if (spannable.getSpans(start, end, ClickableSpan.class).length > 0) {
				continue;
			}
			final String found = matcher.group();
			// The start, end and matched text are captured when the span is made, so they describe
			// the text as it was set; the listener is read at tap time, so a later
			// setClickListener also reaches existing spans.
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (listener != null) {
						listener.onLinkClick(getContext(), mode, found, start, end);
					}
				}
			}, start, end, 0);
		}
	}
}
