package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/** Textual resource */
public final class ResourceText {
	/** Text label */
	public String label;

	/** Resource location */
	private String resourcePath;

	/** Lines of text */
	private String[] lines;

	/**
	 * Construct a text resource
	 * @param label Text label
	 * @param resourcePath Resource location
	 */
	public ResourceText(String label, String resourcePath) {
		this.label = label;
		this.resourcePath = resourcePath;
		this.lines = null;
	}

	/**
	 * Load the resource from file
	 */
	public final void load() {
		InputStream stream = getClass().getResourceAsStream(resourcePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte buffer[] = new byte[4096];
		int read;
		try {
			while ((read = stream.read(buffer, 0, buffer.length)) != -1)
				baos.write(buffer, 0, read);
		} catch (IOException e) {
			// On a read error, lines keep their previous value, which is null if never loaded.
			return;
		}
		try {
			stream.close();
		} catch (IOException e) { }
		// look for appended file
		InputStream addStream = getClass().getResourceAsStream(resourcePath.substring(0, resourcePath.length() - 3) + "gmg");
		if (addStream != null) {
			baos.write('\r');
			baos.write('\n');
			try {
				while ((read = addStream.read(buffer, 0, buffer.length)) != -1)
					baos.write(buffer, 0, read);
			} catch (IOException e) { }
			try {
				addStream.close();
			} catch (IOException e) { }
		}
		// Convert byte array to string
		byte[] resultData = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) { }
		// Parse lines of text
		String resultStr = "";
		try {
			resultStr = new String(resultData, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return;
		}

		Vector result = new Vector();
		int offset = 0, index;
		// Split on '\n'. trim() also drops the '\r' of CRLF, and '|' becomes a line break within
		// one entry.
		while ((index = resultStr.indexOf('\n', offset)) != -1) {
			String nextLine = resultStr.substring(offset, index).replace('|', '\n').trim();
			offset = index + 1;
			result.addElement(nextLine);
		}
		// No more breaks
		result.addElement(resultStr.substring(offset).replace('|', '\n').trim());
		// Convert vector to array
		lines = new String[result.size()];
		for (int i = 0; i<result.size(); i++)
			lines[i] = (String) result.elementAt(i);
	}

	/**
	 * Free the text resource
	 */
	public final void unload() {
		lines = null;
	}

	/**
	 * @param index Index of the line
	 * @return Text at the line with the given index,
	 * or null if index is not in a valid range
	 */
	public final String getLine(int index) {
		if (lines == null || index < 0 || index >= lines.length)
			return null;
		return lines[index];
	}

	/**
	 * Get number of lines
	 */
	public final int getLineCount() {
		if (lines != null)
			return lines.length;
		else
			return 0;
	}
}
