package com.jalbebex.framework.common.util;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * 
 *         This class is used to remove the underline from the {@link URLSpan}
 */
public class URLSpanNoUnderline extends URLSpan {

	/**
	 * Null URL; protected, so only subclasses or package code create it.
	 */
	protected URLSpanNoUnderline() {
		super((String) null);
	}

	public URLSpanNoUnderline(String url) {
		super(url);
	}

	// get rid of underline
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		// Must follow super, which turns underlining on for link spans.
		ds.setUnderlineText(false);
	}
}
