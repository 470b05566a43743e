/*
 * Loads a UTF-8 text resource into a singleton table. A header of "key value" lines becomes
 * ResourceText entries, and an optional body of quoted cells becomes one column of strings per
 * entry. setCurrent keeps at most one entry loaded, unloading the previous one when switching.
 * getInstance returns null until init has run.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class StringTable {
	private Vector entries;
	public int currentIndex;
	private Vector[] columns;
	private static StringTable instance = null;

	private StringTable() {
		entries = new Vector();
		currentIndex = -1;
		columns = null;
	}

	public static void init(String uri) {
		instance = new StringTable();
		instance.load(uri);
	}

	public static StringTable getInstance() {
		return instance;
	}

	private void load(String uri) {
		InputStream is = getClass().getResourceAsStream(uri);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n = 0;

		try {
			while ((n = is.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, n);
			}
		} catch (IOException ioe) {
			return;
		}

		buf = baos.toByteArray();

		try {
			is.close();
		} catch (IOException ioe) {
			;
		}

		try {
			baos.close();
		} catch (IOException ioe) {
			;
		}

		String s;
		try {
			s = new String(buf, "UTF-8");
			n = 0;
		} catch (UnsupportedEncodingException ue) {
			return;
		}

		// Header: "key value" lines, ended by an empty line; the last character of each line is dropped
		while ((n = s.indexOf("\n")) != -1) {
			// Only lines ended by a newline are read; a header line with no space stops loading,
			// keeping the entries parsed so far and no body.
			String line = s.substring(0, n - 1);
			s = s.substring(n + 1);
			if (line.trim().length() == 0) {
				break;
			}

			int space = line.indexOf(" ");
			if (space == -1) {
				return;
			}

			String key = line.substring(0, space);
			String url = line.substring(space + 1);
			entries.addElement(new ResourceText(key, url));
		}

		if (s.trim().length() == 0) {
			System.out.println("No additional strings...");
		} else {
			// Column j collects the j-th quoted cell of every row, so the line "Start" "Begin"
			// with two entries puts Start in column 0 and Begin in column 1; a row with too few
			// cells stops early, so columns may differ in length.
			columns = new Vector[entries.size()];

			int i;
			for (i = 0; i < entries.size(); i++) {
				columns[i] = new Vector();
			}

			// Body: each line holds one quoted cell per entry
			while ((n = s.indexOf("\n")) != -1) {
				String line = s.substring(0, n - 1);
				s = s.substring(n + 1);
				String out = line.trim();
				if (out.length() != 0) {
					int j = 0;

					while (j < entries.size()) {
						int s1;
						// A cell runs to the next quote, so cells cannot contain quotes.
						if ((s1 = out.indexOf("\"")) != -1 && (n = out.indexOf("\"", s1 + 1)) != -1) {
							String cell = out.substring(s1 + 1, n);
							out = out.substring(n + 1);
							columns[j].addElement(cell);
							++j;
						} else {
							break;
						}
					}
				}
			}

		}
	}

	public final String[] getNames() {
		String[] names = new String[entries.size()];

		for (int i = 0; i < entries.size(); ++i) {
			ResourceText rt = (ResourceText) entries.elementAt(i);
			names[i] = new String(rt.label);
		}

		return names;
	}

	public final int size() {
		return entries.size();
	}

	public final String getString(int row, int col) {
		// Returns null when no body was loaded; otherwise row must be within column col.
		return columns == null ? null : new String((String) columns[col].elementAt(row));
	}

	/**
	 * Out-of-range indices are ignored, and selecting the current entry again loads nothing.
	 */
	public final void setCurrent(int p) {
		if (p >= 0) {
			if (p >= entries.size()) {
				return;
			}

			if (currentIndex != p) {
				if (currentIndex != -1) {
					ResourceText rt = (ResourceText) entries.elementAt(currentIndex);
					rt.unload();
				}

				ResourceText rt1 = (ResourceText) entries.elementAt(p);
				rt1.load();
			}

			currentIndex = p;
		}

	}

	public final ResourceText getCurrentEntry() {
		return currentIndex >= 0 && currentIndex < entries.size() ? (ResourceText) entries.elementAt(currentIndex)
				: null;
	}
}
