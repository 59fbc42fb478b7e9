/*
 * Keeps sectioned "key=value" text in memory as a list of records, each an ArrayList whose element
 * 0 is the section name and whose other elements are the raw lines. load parses a file into this
 * list, get and set find and edit lines through find, and toString and save write the same layout
 * back with CRLF line ends. The empty-named record holds lines that come before any section header
 * and is kept first. Name and key matches ignore case unless caseSensitive is set.
 */
package fennenix.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KDatabase {

	/**
	 * Read on every comparison, so changing it affects later lookups, not stored text.
	 */
	public boolean caseSensitive = false;
	protected ArrayList<ArrayList<String>> db;

	public KDatabase() {
		// A null file gives an empty store.
		load((File) null);
	}

	public KDatabase(File file) {
		load(file);
	}

	public KDatabase(String file) {
		load(file);
	}

	private boolean stringsEqual(String s1, String s2) {
		return caseSensitive ? s1.contentEquals(s2) : s1.equalsIgnoreCase(s2);
	}

	public int length() {
		return db != null ? db.size() : 0;
	}

	public void clear() {
		if (db != null)
			db.clear();
	}

	public final boolean load(String file) {
		return load(file == null ? (File) null : new File(file));
	}

	public final boolean load(File file) {
		if (db != null)
			db.clear();
		db = new ArrayList<ArrayList<String>>(32);
		if (file != null)
			// The reader is closed on every path, a read error included.
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				ArrayList<String> record = null;

				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					// A header starts with "[" and ends with "]" once trimmed; the name runs to
					// the last "]". find with add reuses an existing record, so repeated sections
					// merge.
					if (line.startsWith("[") && line.trim().endsWith("]")) {
						record = find(line.substring(1, line.lastIndexOf("]")), true);
					} else if (line.contains("=")) {
						if (record == null)
							record = find("", true);
						record.add(line);
					}
				}
			} catch (Exception e) {}
		// Returns true in every case; records read before an error stay loaded.
		return true;
	}

	@Override
	public String toString() {
		String result = "";
		for (ArrayList<String> rec : db) {
			if (rec != null) {
				// The empty-named record is written without a header, so load puts its lines back
				// into it.
				if (!rec.get(0).isEmpty())
					result += "[" + rec.get(0) + "]\r\n";
				for (int i = 1; i < rec.size(); i++) {
					String line = rec.get(i);
					if (line != null && !line.isEmpty())
						result += line + "\r\n";
				}
			}
		}
		return result;
	}

	public boolean save(String file) {
		return save(new File(file));
	}

	public boolean save(File file) {
		boolean saved = false;
		try {
			String dir = file.getAbsolutePath();
			// The parent directory is found by the last '/' in the absolute path.
			new File(dir.substring(0, dir.lastIndexOf('/'))).mkdirs();
			// The writer is closed on every path, a failed write included.
			try (FileWriter writer = new FileWriter(file)) {
				for (ArrayList<String> rec : db) {
					if (rec != null) {
						if (!rec.get(0).isEmpty())
							writer.write("[" + rec.get(0) + "]\r\n");
						for (int i = 1; i < rec.size(); i++) {
							String line = rec.get(i);
							if (line != null && !line.isEmpty())
								writer.write(line + "\r\n");
						}
					}
				}
			}
			saved = true;
		} catch (Exception e) {}
		// true only when all lines were written and the writer closed without an exception.
		return saved;
	}

	protected ArrayList<String> find(String rec) {
		return find(rec, false);
	}

	protected ArrayList<String> find(String rec, boolean add) {
		ArrayList<String> record;
		if (rec == null)
			rec = "";
		for (ArrayList<String> r : db)
			if (r != null && !r.isEmpty() && stringsEqual(r.get(0), rec))
				return r;
		if (add) {
			record = new ArrayList<String>(32);
			record.add(rec);
			// Index 0 puts the header-less lines first on save, where load reads them back into
			// this record.
			if (rec.isEmpty())
				db.add(0, record);  // ensure default section is at top
			else
				db.add(record);
		} else
			record = null;
		return record;
	}

	public String[] listRecs() {
		String[] list = new String[db.size()];
		for (int i = 0; i < db.size(); i++)
			list[i] = db.get(i).get(0);
		return list;
	}

	public String[] listKeys(String rec) { return listKeys(rec, false); }

	public String[] listKeys(String rec, boolean includeVals) {
		String[] list;
		ArrayList<String> record = find(rec);
		if (record != null && !record.isEmpty()) {
			list = new String[record.size() - 1];
			for (int i = 1; i < record.size(); i++) {
				String s = record.get(i);
				// A key is the text before the first "=", so "a=b=c" gives "a"; the method returns
				// null when the record does not exist.
				list[i - 1] = (!includeVals) ? s.substring(0, s.indexOf("=")) : s;
			}
		} else
			list = null;
		return list;
	}

	public void sortKeys(String rec) {
		ArrayList<String> record = find(rec);
		if (record != null && !record.isEmpty()) {
			String header = record.get(0);
			// The header is taken out so only key lines are sorted, then put back at the front.
			record.remove(0);
			// Orders the "key=value" lines by their keys alone, following the case setting.
			Collections.sort(record, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					String k1 = s1.substring(0, s1.indexOf("=")), k2 = s2.substring(0, s2.indexOf("="));
					return caseSensitive ? k1.compareTo(k2) : k1.compareToIgnoreCase(k2);
				}
			});
			record.add(0, header);
		}
	}

	public String find(String key, String val) {
		if (key == null || val == null)
			return null;
		for (ArrayList<String> r : db) {
			String rec = r.get(0);
			String value = get(rec, key, null);
			if (value != null && stringsEqual(value, val))
				return rec;
		}
		return null;
	}

	public int get(String rec, String key, int def) {
		// Typed getters pass the default as text and parse the result; text that fails to parse
		// leaves def.
		try { def = Integer.parseInt(get(rec, key, String.valueOf(def))); } catch (Exception e) {}
		return def;
	}

	public double get(String rec, String key, double def) {
		try { def = Double.parseDouble(get(rec, key, String.valueOf(def))); } catch (Exception e) {}
		return def;
	}

	public boolean get(String rec, String key, boolean def) {
		// parseBoolean does not throw, so any stored text other than "true", in any case, reads as
		// false.
		try { def = Boolean.parseBoolean(get(rec, key, String.valueOf(def))); } catch (Exception e) {}
		return def;
	}

	public String get(String rec, String key, String def) {
		if (key == null) {
			def = null;
		} else {
			// A null rec means the empty-named record; a missing record or key returns def.
			ArrayList<String> record = find(rec == null ? "" : rec);
			if (record != null) {
				for (int i = 1; i < record.size(); i++) {
					String line = record.get(i);
					if (line != null) {
						int eq = line.indexOf("=");
						if (eq >= 0) {
							String k = line.substring(0, eq);
							if (stringsEqual(k, key)) {
								// The value is everything after the first "="; only the first
								// matching line is used.
								def = line.substring(eq + 1);
								break;
							}
						}
					}
				}
			}
		}
		return def;
	}

	public boolean set(String rec, String key, int val) {
		return set(rec, key, String.valueOf(val));
	}

	public boolean set(String rec, String key, double val) {
		return set(rec, key, String.valueOf(val));
	}

	public boolean set(String rec, String key, boolean val) {
		return set(rec, key, String.valueOf(val));
	}

	public boolean set(String rec, String key, String val) {
		boolean ok = true;
		// Such keys are refused because load would read them back as a header or split them at a
		// different "=".
		if (key == null || key.startsWith("[") || key.contains("=")) {
			ok = false;
		} else {
			// A null val removes the key, so a record is created only when a value is being set.
			ArrayList<String> record = find(rec == null ? "" : rec, val != null);
			// removing a key from a record that does not exist: nothing to do
			if (record == null)
				return ok;
			for (int i = 1; i < record.size(); i++) {
				String line = record.get(i);
				if (line != null) {
					int eq = line.indexOf("=");
					if (eq >= 0) {
						String k = line.substring(0, eq);
						if (stringsEqual(k, key)) {
							if (val != null)
								record.set(i, key + "=" + val);
							else
								record.remove(i);
							return ok;
						}
					}
				}
			}
			// A new key is appended at the end of its record.
			if (val != null)
				record.add(key + "=" + val);
		}
		return ok;
	}
}
