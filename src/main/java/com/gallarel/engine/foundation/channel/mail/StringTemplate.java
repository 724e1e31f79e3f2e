/*
 * Fills a text template by replacing delimited tag keys with values. Each tag is stored under its
 * full key, made of the begin delimiter, the name and the end delimiter, "%%" on both sides by
 * default. process runs replace_tag over each line and then calls init. init clears every tag and
 * reseeds only the current-time tag, so tags must be set again before the next process.
 */
package com.gallarel.engine.foundation.channel.mail;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

public class StringTemplate {

	static final String INVALID_TMPL = "Invalid Template";

	/**
	 * Name of the current-time tag; with the default delimiters its key is "%%Invalid Datetime%%".
	 */
	static final String DATETIME_TAG = "Invalid Datetime";

	public static String TAG_BEGIN = "%%";

	public static String TAG_MIDDLE = "%%";

	public static String TAG_END = "%%";

	static SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

	Hashtable ht = null;

	String tmpl = null;

	public StringTemplate(String tmpl) throws Exception {
		this.tmpl = tmpl;
		if (tmpl == null || tmpl.length() < 1) {
			throw new Exception(INVALID_TMPL);
		}
		init();
	}

	public void init() {
		ht = new Hashtable();
		String now;
		// SimpleDateFormat is not thread-safe and df is shared by all instances, hence the lock.
		synchronized (df) {
			now = df.format(Calendar.getInstance().getTime());
		}
		set_tag(DATETIME_TAG, now);
	}

	/**
	 * A null value is stored as an empty string.
	 */
	public void set_tag(String from, String to) {
		if (to == null) {
			to = "";
		}
		ht.put(TAG_BEGIN + from + TAG_END, to);
	}

	public void set_tag(String from, String to, String tag_begin, String tag_end) {
		if (to == null) {
			to = "";
		}
		ht.put(tag_begin + from + tag_end, to);
	}

	/**
	 * Keys and values must be Strings, or the casts throw ClassCastException.
	 */
	public void set_tags(Hashtable _ht) {
		Enumeration keys = _ht.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String val = (String) _ht.get(key);
			ht.put(TAG_BEGIN + key + TAG_END, val);
		}
	}

	public void set_tags(Hashtable _ht, String tag_begin, String tag_end) {
		Enumeration keys = _ht.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String val = (String) _ht.get(key);
			ht.put(tag_begin + key + tag_end, val);
		}

	}

	public String process() throws Exception {
		BufferedReader in = new BufferedReader(new StringReader(tmpl));
		try {
			StringBuffer so = new StringBuffer();
			String s = in.readLine();
			while (s != null) {
				// Every output line ends with "\n", including the last, even if the template did
				// not.
				so.append(replace_tag(s));
				so.append("\n");
				s = in.readLine();
			}
			init();
			return so.toString();

		} finally {
			in.close();
		}
	}

	/**
	 * For each key, replaces every occurrence, searching again from the start each time;
	 * "ccc%%CCC%%ccc" with CCC set to "33333" gives "ccc33333ccc". A value must not contain its
	 * own key, or the inner loop never ends. Keys run in Hashtable order, so a value that contains
	 * another key is expanded only if that key is visited later.
	 */
	protected String replace_tag(String s) {
		Enumeration e = ht.keys();
		while (e.hasMoreElements()) {
			String tag = (String) e.nextElement();
			int index = -1;
			while ((index = s.indexOf(tag)) != -1) {
				StringBuffer sb = new StringBuffer();
				sb.append(s.substring(0, index));
				sb.append((String) ht.get(tag));
				sb.append(s.substring(index + tag.length()));
				s = sb.toString();
			}
		}
		return s;
	}

	public static void main(String[] argv) {
		try {
			String text = "%%date_time\n" + "aaaaaaa%%AAA.attr1aaaaaaa!XXX!aaaaaaaaaaaaaa\n\b"
					+ "bbbbbbbbbb%%BBB.attr2bbbbb%%AAA%%bbbbbbbb\n" + "ccccccccc%%CCC%%cccccccccccccccccc\n";
			StringTemplate st = new StringTemplate(text);
			// Custom delimiters make this key "!XXX!", matching the "!XXX!" in the sample text.
			st.set_tag("XXX", "5555555555", "!", "!");
			// The key is "%%AAA.attr1%%", so the sample's "%%AAA.attr1aaaaaaa" has no closing "%%"
			// and is not matched.
			st.set_tag("AAA.attr1", "99999");
			st.set_tag("BBB.attr2", "22222");
			st.set_tag("CCC", "33333");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
