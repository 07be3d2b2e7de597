/*
 * Checks the compiled R class against the R.java that aapt writes into the folder named by the
 * aapt.r.dir system property. Each int constant outside the styleable class must hold the same id
 * in the compiled inner class of the same name.
 */
package com.norteren.piano2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The given R.java is the one compiled: every resource that aapt packs must sit at the id the
 * code was built against.
 */
public class ResourceIdTest {

	@Test
	public void everyPackedResourceKeepsItsIdInR() throws Exception {
		Path generated = Paths.get(System.getProperty("aapt.r.dir"), "com/norteren/piano2/activity/R.java");
		String type = null;
		int checked = 0;
		Pattern typeLine = Pattern.compile("class (\\w+) \\{");
		Pattern idLine = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);");
		for (String line : Files.readAllLines(generated)) {
			Matcher t = typeLine.matcher(line);
			if (t.find()) {
				type = t.group(1);
				continue;
			}
			Matcher m = idLine.matcher(line);
			if (m.find() && !"styleable".equals(type)) {
				int given = Class.forName(R.class.getName() + "$" + type).getField(m.group(1)).getInt(null);
				// The hex id is parsed as a long and then cast, so an id at or above 0x80000000
				// keeps its bits instead of failing to parse as an int.
				assertEquals(type + "." + m.group(1), (int) Long.parseLong(m.group(2).substring(2), 16), given);
				checked++;
			}
		}
		// Without this check, an empty file or lines the patterns never match would pass with
		// nothing compared.
		assertTrue(checked > 0);
	}
}
