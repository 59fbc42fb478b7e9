/*
 * Checks KDatabase's section-and-key text storage: loading typed values, setting and saving them,
 * listing, removing, sorting and finding keys, and case-sensitive matching. Each test starts from
 * the same file. That file has a key before any section header, a line with no equals sign, and a
 * second [prefs] section in a different case. A read returns a value of the default's type, and a
 * value that does not parse as that type gives back the default.
 */
package fennenix.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDatabaseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KDatabase load() throws Exception {
		File f = tmp.newFile("db.ini");
		Files.write(f.toPath(), "top=1\n[Prefs]\ncount=3\nratio=0.5\ndark=true\nname=Ann\n; no equals sign\n[Other]\nx=1\n[prefs]\nextra=y\n".getBytes());
		return new KDatabase(f);
	}

	@Test
	public void loadsTypedValuesSetsThemAndSavesForTheNextLoad() throws Exception {
		KDatabase db = load();
		assertEquals(3, db.get("Prefs", "count", 0));
		assertEquals(0.5, db.get("Prefs", "ratio", 0.0), 0);
		assertTrue(db.get("Prefs", "dark", false));
		// A null section name reaches the keys that come before the first header.
		assertEquals("1", db.get(null, "top", "none"));
		// "Ann" does not parse as an int, so the default 7 comes back.
		assertEquals(7, db.get("Prefs", "name", 7));
		assertEquals("d", db.get("Nowhere", "x", "d"));

		db.set("Prefs", "count", 4);
		db.set("Prefs", "ratio", 0.25);
		db.set("New", "on", true);
		// The sub/dir folders do not exist yet; save is expected to create them.
		File saved = new File(tmp.getRoot(), "sub/dir/saved.ini");
		assertTrue(db.save(saved));
		KDatabase back = new KDatabase(saved.getPath());
		assertEquals(4, back.get("Prefs", "count", 0));
		assertEquals(0.25, back.get("Prefs", "ratio", 0.0), 0);
		assertTrue(back.get("New", "on", false));
		// Matching text output shows that the round trip through the file lost nothing.
		assertEquals(db.toString(), back.toString());
	}

	@Test
	public void listsRemovesSortsAndFindsKeys() throws Exception {
		KDatabase db = load();
		// The repeated [prefs] section merged into [Prefs]; the unnamed section stays first.
		assertArrayEquals(new String[] {"", "Prefs", "Other"}, db.listRecs());
		// Setting a key to null removes it and returns true.
		assertTrue(db.set("Prefs", "name", (String)null));
		// "extra", which came from the repeated [prefs] section, comes after the keys of the first
		// Prefs section.
		assertArrayEquals(new String[] {"count", "ratio", "dark", "extra"}, db.listKeys("Prefs"));
		db.sortKeys("Prefs");
		// Passing true asks for key=value pairs instead of bare keys.
		assertArrayEquals(new String[] {"count=3", "dark=true", "extra=y", "ratio=0.5"}, db.listKeys("Prefs", true));
		assertNull(db.listKeys("Nowhere"));
		// By default the key is matched regardless of case, and the name of the section holding it
		// is returned.
		assertEquals("Other", db.find("X", "1"));
		assertNull(db.find("x", "2"));

		// Keys starting with [ or containing = are refused.
		assertFalse(db.set("Prefs", "[bad", "1"));
		assertFalse(db.set("Prefs", "a=b", "1"));
		assertTrue(db.set("Nowhere", "x", (String)null));
		// Length counts sections: the unnamed one, Prefs and Other.
		assertEquals(3, db.length());
	}

	@Test
	public void caseSensitiveMatchingTellsNamesApart() throws Exception {
		KDatabase db = load();
		db.caseSensitive = true;
		assertEquals("d", db.get("prefs", "count", "d"));
		assertEquals("d", db.get("Prefs", "COUNT", "d"));
		assertNull(db.find("X", "1"));
		// With case sensitivity on, "Count" becomes a new key beside "count" rather than replacing
		// it.
		db.set("Prefs", "Count", 9);
		assertEquals(3, db.get("Prefs", "count", 0));
		assertEquals(9, db.get("Prefs", "Count", 0));
	}
}
