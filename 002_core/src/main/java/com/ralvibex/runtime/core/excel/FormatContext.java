package com.ralvibex.runtime.core.excel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class FormatContext {
	public String date(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new formatter is made per call because SimpleDateFormat keeps mutable state.
		return new SimpleDateFormat(pattern).format(date);
	}

	public String csv(String text, String quote, String separator) {
		if (text == null) {
			return text;
		}
		// Quotes only when needed (separator, quote or line break) and doubles embedded quotes:
		// with quote ", a"b becomes "a""b".
		if (!text.contains(separator) && !text.contains(quote) && !text.contains("\n") && !text.contains("\r")) {
			return text;
		}
		return quote
				+ text.replaceAll(Pattern.quote(quote), quote + quote) + quote;
	}
}
