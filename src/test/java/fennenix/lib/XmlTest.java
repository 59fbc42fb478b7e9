/*
 * Round-trips a small song list through Xml. make creates a document with the named root, save
 * writes it to a file and load parses it back. find looks up a named node, optionally only one
 * whose named child has a given text. Bad input shows up as null or false rather than as an
 * exception.
 */
package fennenix.lib;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Appends a song element, holding title and year children with the given texts, under the
	 * root.
	 */
	private static void addSong(Document d, String title, String year) {
		Element song = d.createElement("song");
		for (String[] field : new String[][] {{"title", title}, {"year", year}}) {
			Element e = d.createElement(field[0]);
			e.setTextContent(field[1]);
			song.appendChild(e);
		}
		d.getDocumentElement().appendChild(song);
	}

	@Test
	public void makesSavesLoadsAndFinds() throws Exception {
		Document d = Xml.make("songs");
		addSong(d, "Help!", "1965");
		addSong(d, "Let It Be", "1970");
		File f = tmp.newFile("songs.xml");
		assertTrue(Xml.save(d, f));

		Document back = Xml.load(f);
		assertEquals("songs", back.getDocumentElement().getNodeName());
		Node song = Xml.find(back, "song", "title", "Let It Be");
		assertEquals("1970", Xml.find(song, "year", null, null).getTextContent());
		// Searched from the Document, find reaches the nested title of the first song, so it
		// returns the first match in document order.
		assertEquals("Help!", Xml.find(back, "title", null, null).getTextContent());
		assertNull(Xml.find(back, "song", "title", "Yesterday"));

		Node root = back.getDocumentElement();
		assertEquals(song, Xml.find(root, "song", "year", "1970"));
		assertEquals("Help!", Xml.find(Xml.find(root, "song", null, null), "title", null, null).getTextContent());
		// Only direct children are searched.
		assertNull(Xml.find(root, "title", null, null));
	}

	@Test
	public void badInputGivesNull() throws Exception {
		// make with no name yields a document that has no root element.
		assertNull(Xml.make().getDocumentElement());
		File bad = tmp.newFile("bad.xml");
		Files.write(bad.toPath(), "<songs><song>".getBytes());
		// A file cut off in the middle and a file that does not exist both load as null.
		assertNull(Xml.load(bad));
		assertNull(Xml.load(new File(tmp.getRoot(), "missing.xml")));
		assertFalse(Xml.save(null, bad));
	}
}
