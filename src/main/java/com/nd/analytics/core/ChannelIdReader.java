/*
 * Finds the channel id by reading the text of the first chl element in the NdChannelId.xml asset,
 * falling back to the id cached in the private file channel.ini. When the asset gives a non-blank
 * value that differs from the cache, the cache is rewritten with it. Every read and write swallows
 * its own failures, so a missing asset or file just yields null or an empty string.
 */
package com.nd.analytics.core;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChannelIdReader {

	public static String getChannelId(Context context) {
		return loadChannelId(context);
	}

	private static String loadChannelId(Context context) {
		return resolveChannelId(context);
	}

	/**
	 * 加载渠道名称
	 * 
	 * @param context
	 * @return
	 */
	private static String resolveChannelId(Context context) {
		String assetChannel = readAssetChannel(context);
		String cachedChannel = readCachedChannel(context);

		// Example: a blank asset value and a cached "abc" give "abc"; if both the asset and the
		// file are missing the result is null.
		String channelId = isBlank(assetChannel) ? cachedChannel : assetChannel;

		// 更新内部存储渠道号
		if (!isBlank(assetChannel) && !assetChannel.equals(cachedChannel)) {
			// The asset value is already trimmed by parseChannelXml, so this trim changes nothing
			// for values that come from there.
			writeChannelCache(context, assetChannel.trim());
		}

		return channelId;
	}

	private static boolean isBlank(String s) {
		// Null, empty and whitespace-only strings all count as blank.
		if (s == null || "".equals(s.trim())) {
			return true;
		}
		return false;
	}

	private static void writeChannelCache(Context context, String channelId) {
		FileOutputStream fout = null;
		try {
			fout = context.openFileOutput("channel.ini", Context.MODE_PRIVATE);
			fout.write(channelId.getBytes());
			fout.flush();
		} catch (Exception e) {

		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fout = null;
			}
		}
	}

	private static String readCachedChannel(Context context) {
		String channelId = null;
		InputStream fin = null;
		try {
			fin = context.openFileInput("channel.ini");
			channelId = readStream(fin);
		} catch (Exception e) {

		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fin = null;
			}
		}
		return channelId;
	}

	private static String readAssetChannel(Context context) {
		String channelId = null;
		InputStream fin = null;
		try {
			fin = context.getAssets().open("NdChannelId.xml");
			channelId = parseChannelXml(fin);
		} catch (Exception e) {

		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				fin = null;
			}
		}
		return channelId;
	}

	/**
	 * Takes a single read of up to 256 bytes decoded with the platform default charset; an empty
	 * file makes read return -1, which throws inside the try and leaves the empty string.
	 */
	private static String readStream(InputStream is) {
		String result = "";
		try {
			final int STD_SIZE = 256;
			byte[] buf = new byte[STD_SIZE];
			int len = -1;
			len = is.read(buf);
			result = new String(buf, 0, len);
			result = result.trim();
		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * 读取XML数据
	 * 
	 * @param is
	 */
	private static String parseChannelXml(InputStream is) {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		String channelId = "";
		try {
			xmlPullParser.setInput(new BufferedReader(new InputStreamReader(is)));
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					// Tag names match case-insensitively and only the first chl element counts;
					// nextText reads its text content.
					if ("chl".equalsIgnoreCase(xmlPullParser.getName())) {
						channelId = xmlPullParser.nextText();
						channelId = channelId.trim();
						return channelId;
					}
					break;
				}
				eventType = xmlPullParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns the empty string when no chl element is found or parsing fails.
		return channelId;
	}

}
