package com.norteren.MusicBeat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

/**
 * Reads a rhythm chart:
 * <pre>
 * &lt;rhythm&gt;
 *     &lt;node timestamp="0" position="0" duration="500"/&gt;
 *     ...
 * &lt;/rhythm&gt;
 * </pre>
 * timestamp and duration are in ms, position is the key (BeatParser plays it as pitch
 * position*2+60). The values are kept as the strings the file holds.
 */
public class RhythmParser {

	public List<RNode> parse(InputStream in) throws XmlPullParserException, IOException {
		List<RNode> nodes = new ArrayList<RNode>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && "node".equals(parser.getName())) {
					RNode node = new RNode();
					node.timestamp = parser.getAttributeValue(null, "timestamp");
					node.position = parser.getAttributeValue(null, "position");
					node.duration = parser.getAttributeValue(null, "duration");
					nodes.add(node);
				}
				type = parser.next();
			}
		} finally {
			in.close();
		}
		return nodes;
	}
}
