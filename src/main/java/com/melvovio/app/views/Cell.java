/*
 * Builds one list row: each constructor inflates the cell_info layout into this LinearLayout only
 * when its text is non-null and non-empty, then fills the text and shows, hides or fills the right
 * icon (R.id.icon) and the left icon (R.id.left_icon). initViews sets the public fields textView,
 * iconView and unreadCountView. For empty text nothing is inflated, so those fields stay null and
 * the setters below need a cell built with text. The Spanned constructor reparses its text as HTML
 * and routes link taps through DefensiveURLSpan.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.ActionUtils;
import com.melvovio.app.utils.ViewUtils;
import com.melvovio.app300001263300001263.R;
import localization.Localizer;

public class Cell extends LinearLayout {
	public TextView textView, unreadCountView;
	public ImageView iconView;

	/**
	 * Keeps both icons as the inflated layout defines them, with the text color applied in
	 * initViews.
	 */
	public Cell(Context context, String string, boolean test) {
		super(context);
		if(string!=null && !string.equals("")){
			initViews();
			textView.setText(string);
		}
	}
	

	/**
	 * Same as above but hides the right icon.
	 */
	public Cell(final Context context,String string) {
		super(context);
		if(string!=null && !string.equals("")){
			initViews();
			textView.setText(string);
			findViewById(R.id.icon).setVisibility(View.GONE);
		}
	}
	
	public Cell(final Context context,Spanned string) {
		super(context);
		if(string==null || string.toString().equals("")){
			return;
		}
		initViews();
		// toString drops any existing spans, so only markup written in the characters, such as
		// anchor tags, becomes spans again; API 24 and up use the flags overload.
		Spanned input = (Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(string.toString(), 0) : Html.fromHtml(string.toString());
		findViewById(R.id.icon).setVisibility(View.GONE);

		/**
		 * Als er links in de tekst voorkomen, wordt de geparste tekst gebruikt
		 * en worden de links vervangen door DefensiveURLSpans
		 */
		if(!string.toString().contains("</a>")){
			textView.setText(input);
			textView.setTextColor(Localizer.getColor("textcolor"));
		} else {
			// The movement method is set before setText so TextView stores the text as a
			// Spannable, which the cast below relies on, and so taps reach the spans.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setText(input);
			textView.setTextColor(Localizer.getColor("textcolor"));
			textView.setLinkTextColor(Color.BLUE);
			textView.setLinksClickable(true);
			
			SpannableString current = (SpannableString) textView.getText();
		    URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);

		    // Each span is swapped for a DefensiveURLSpan over the same start and end, keeping the
		    // link text and target but changing what a tap does.
		    for (URLSpan span : spans) {
		        int start = current.getSpanStart(span);
		        int end = current.getSpanEnd(span);
		        current.removeSpan(span);
		        current.setSpan(new DefensiveURLSpan(context, span.getURL()), start, end, 0);
		    }
		}

	}

	/**
	 * The icon is set even when null, and its visibility is left as inflated.
	 */
	public Cell(final Context context, String text, Drawable icon) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();
			textView.setText(text);
			textView.setTextColor(Localizer.getColor("textcolor"));
			
			ImageView iconView = (ImageView) findViewById(R.id.icon);
			iconView.setImageDrawable(icon);
		}
	}

	/**
	 * tickIcon moves the icon to the left slot and hides the right one; without it, a null icon
	 * hides the right slot.
	 */
	public Cell(final Context context, String text, Drawable icon, boolean tickIcon) {
		super(context);
		if (text != null && !text.equals("")) {
			initViews();
			textView.setText(text);
			textView.setTextColor(Localizer.getColor("textcolor"));
			
			if (tickIcon) {
				findViewById(R.id.icon).setVisibility(View.GONE);
				
				ImageView iconView = (ImageView) findViewById(R.id.left_icon);
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageDrawable(icon);
			} else {
				if (icon == null) {
					findViewById(R.id.icon).setVisibility(View.GONE);
				} else {
					ImageView iconView = (ImageView) findViewById(R.id.icon);
					iconView.setImageDrawable(icon);
				}
			}
		}
	}

	/**
	 * @param context Set context to this view
	 * @param text Text of the cell button
	 * @param icon Icon of the cel button
	 * @param tickIcon Show the icon on the left instead of the right
	 */
	public Cell(final Context context, Spanned text, Drawable icon, boolean tickIcon) {
		super(context);
		if (text != null && !text.toString().equals("")) {
			initViews();
			textView.setText(text);
			textView.setTextColor(Localizer.getColor("textcolor"));

			if (tickIcon) {
				findViewById(R.id.icon).setVisibility(View.GONE);

				ImageView iconView = (ImageView) findViewById(R.id.left_icon);
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageDrawable(icon);
			} else {
				if (icon == null) {
					findViewById(R.id.icon).setVisibility(View.GONE);
				} else {
					ImageView iconView = (ImageView) findViewById(R.id.icon);
					iconView.setImageDrawable(icon);
				}
			}
		}
	}

	/**
	 * Each side is shown with its drawable or hidden on null, independently of the other.
	 */
	public Cell(final Context context, String text, Drawable leftItem, Drawable rightItem) {
		super(context);
		if (text == null || text.equals("")) {
			return;
		}
		
		initViews();
		
		textView.setText(text);
		textView.setTextColor(Localizer.getColor("textcolor"));
		
		if(leftItem!=null){
			ImageView tick = (ImageView) findViewById(R.id.left_icon);
			tick.setVisibility(View.VISIBLE);
			tick.setImageDrawable(leftItem);
		} else findViewById(R.id.left_icon).setVisibility(View.GONE);
		
		
		if(rightItem!=null){
			ImageView icon = (ImageView) findViewById(R.id.icon);
			icon.setVisibility(View.VISIBLE);
			icon.setImageDrawable(rightItem);
		} else findViewById(R.id.icon).setVisibility(View.GONE);
	}

	@SuppressLint("ParcelCreator")
	private static class DefensiveURLSpan extends URLSpan {
		String url; 
		Context context;
		public DefensiveURLSpan (Context context, String url) {
			super(url); 
			this.context = context;
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			try {
				ActionUtils.Prefs.setExternalLaunch(context, true);

				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse((url = url.replace("\"", "")))
				);
				context.startActivity(browserIntent);
			} 
			catch (ActivityNotFoundException ignored) {} 
		}
	}

	/**
	 * Inflating with this as root attaches the layout's children to the cell, so findViewById on
	 * the cell finds them; every constructor with text calls this before touching any view.
	 */
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.cell_info, this);
		ViewUtils.styleView(this);
		textView = (TextView) findViewById(R.id.text);
		textView.setTextColor(Localizer.getColor("textcolor"));
		findViewById(R.id.innerwrapper).setBackgroundDrawable(ViewUtils.getInnerBackground());
		iconView = (ImageView) findViewById(R.id.icon);

		/** Unread message count **/
		unreadCountView = (TextView) findViewById(R.id.txtvwUnreadCount);
	}

	/**
	 * Like the String and Drawable constructor, but the Spanned text is set as is, with no HTML
	 * reparsing.
	 */
	public Cell(Context context, Spanned string, Drawable icon) {
		super(context);
		if (string != null && !string.toString().equals("")) {
			initViews();
			textView.setText(string);
			textView.setTextColor(Localizer.getColor("textcolor"));
			ImageView iconView = (ImageView) findViewById(R.id.icon);
			iconView.setImageDrawable(icon);
		}
	}
	
	/**
	 * Each call also installs a fresh delegate that reports the cell to accessibility services as
	 * an enabled Button, replacing any earlier delegate.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		
		setAccessibilityDelegate(new View.AccessibilityDelegate() {
			
			@Override
			public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName(Button.class.getName());
				info.setEnabled(true);
			}
		});
	}
	
	/**
	 * Zero leaves the text untouched; otherwise the listener stays registered and runs on every
	 * later layout pass, changing the text only while it still wraps past the limit.
	 */
	public void setMaxLines (final int lines) {
		if(lines==0) return;
		
		textView.setMaxLines(lines);
		
		textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(textView.getLineCount()>lines){
					// The last shown line is index lines - 1: if it ends at character 120, the text
					// becomes the first 117 characters plus "...".
					int lineEndIndex = textView.getLayout().getLineEnd(lines - 1);
					String text = textView.getText().subSequence(0, lineEndIndex-3)+"...";
			        textView.setText(text);
				}
			}
		});
	}
	
	/**
	 * Needs a cell built with text, since textView is set only by initViews.
	 */
	public void setText (String s){
		textView.setText(s);
	}
	
	/**
	 * Any exception, such as the separator view being absent, is swallowed; returning this allows
	 * chaining after the constructor.
	 */
	public Cell hideSeparator() {
		try {
			findViewById(R.id.sep).setVisibility(View.GONE);
		} catch (Exception ignored) {
		}
		return this;
	}

	/**
	 * Recolors the separator instead of hiding it, with the same swallowing and chaining as
	 * hideSeparator.
	 */
	public Cell styleSeparator() {
		try {
			findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#f4f6f8"));
		} catch (Exception ignored) {
		}
		return this;
	}

	/**
	 * The title view is shown only once this is called and takes the same localized text color as
	 * the body.
	 */
	public void setTitle(String string) {
		TextView titleTxt = (TextView) findViewById(R.id.title);
		titleTxt.setVisibility(View.VISIBLE);
		titleTxt.setTextColor(Localizer.getColor("textcolor"));
		titleTxt.setText(string);
	}
	
	/**
	 * The left branch leaves the right icon as it was, while the right branch hides the left icon,
	 * so only the right placement guarantees a single visible icon.
	 */
	public void setIcon(Drawable icon, boolean tickIcon) {
		if (tickIcon) {
			ImageView iconView = (ImageView) findViewById(R.id.left_icon);
			iconView.setImageDrawable(icon);
			findViewById(R.id.left_icon).setVisibility(View.VISIBLE);
		} else {
			ImageView iconView = (ImageView) findViewById(R.id.icon);
			iconView.setImageDrawable(icon);
			findViewById(R.id.icon).setVisibility(View.VISIBLE);
			findViewById(R.id.left_icon).setVisibility(View.GONE);
		}
	}
}
