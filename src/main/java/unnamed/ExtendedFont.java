/*
 * Draws text either with a platform Font in one color or from a bitmap glyph atlas described by a
 * tagged text resource, and a null font field selects atlas mode wherever the code branches on
 * mode. In atlas mode the constructor parses the charset, row count and glyph widths. It then
 * computes each glyph's atlas origin in charset order and sorts all three arrays together by
 * character, so indexOf can binary-search. wrap and stringWidth measure with the same
 * width-plus-spacing rule that paint uses to advance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExtendedFont {
	private char[] chars;
	private byte[] widths;
	/**
	 * In atlas mode this is the image height divided by the declared row count, for example 64 / 4
	 * = 16.
	 */
	private int lineHeight;
	private int[][] positions;
	private Image image;
	private Font font;
	private int color;
	private int spacing;

	public ExtendedFont(Image font, String definitionFile) throws EngineException {
		this.image = font;
		InputStream is = this.getClass().getResourceAsStream(definitionFile);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n = 0;

		try {
			while ((n = is.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, n);
			}
		} catch (IOException e) {
			return;
		}

		String s = null;

		try {
			s = new String(baos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			;
		}

		try {
			is.close();
		} catch (IOException e) {
			;
		}

		try {
			baos.close();
		} catch (IOException e) {
			;
		}

		// Sections are found by tag text alone, and the charset is taken verbatim, spaces
		// included.
		int start = s.indexOf("<charset>") + "<charset>".length();
		int end = s.indexOf("</charset>", start);
		this.chars = s.substring(start, end).toCharArray();
		start = s.indexOf("<lines>") + "<lines>".length();
		end = s.indexOf("</lines>", start);
		this.lineHeight = this.image.getHeight() / Integer.parseInt(s.substring(start, end).trim());
		start = s.indexOf("<widths>") + "<widths>".length();
		this.widths = new byte[this.chars.length];

		// Each charset character gets one comma-separated width, and the last is ended by the
		// closing tag, so "<widths>5, 6,7</widths>" gives 5, 6, 7 after trimming; running out of
		// commas before the last character throws EngineException.
		for (int i = 0; i < this.widths.length; ++i) {
			end = s.indexOf(",", start);
			if (end != -1) {
				this.widths[i] = Byte.parseByte(s.substring(start, end).trim());
			} else {
				if (i != this.widths.length - 1) {
					throw new EngineException(
							"ExtendedFont::ExtendedFont(...) - characters width array\'s length is less than length of available characters array");
				}

				end = s.indexOf("</widths>", start);
				this.widths[i] = Byte.parseByte(s.substring(start, end).trim());
			}

			start = end + 1;
		}

		// This must come before the sort, since the atlas is packed in the charset's original
		// order; sortRange then moves each origin along with its character.
		this.computePositions();
		this.sortRange(0, this.chars.length - 1);
		this.font = null;
		this.color = 0;
		this.spacing = 0;
	}

	public ExtendedFont(Font font, int color) {
		this.font = font;
		this.color = color;
		this.image = null;
		this.chars = null;
		this.widths = null;
		this.lineHeight = this.font.getHeight();
		this.positions = null;
		this.spacing = 0;
	}

	// Quicksort of the characters, keeping widths and glyph positions in step
	private void sortRange(int start, int end) {
		// This is a Hoare-style partition, and each swap exchanges chars, widths and positions
		// alike, so one index always describes one glyph.
		int i = start;
		int j = end;
		char pivot = this.chars[(start + end) / 2];
		int[] swap = new int[2];

		while (true) {
			while (this.chars[i] < pivot) {
				++i;
			}

			while (this.chars[j] > pivot) {
				--j;
			}

			if (i <= j) {
				char temp = this.chars[i];
				byte temp1 = this.widths[i];
				swap[0] = this.positions[i][0];
				swap[1] = this.positions[i][1];
				this.chars[i] = this.chars[j];
				this.widths[i] = this.widths[j];
				this.positions[i][0] = this.positions[j][0];
				this.positions[i][1] = this.positions[j][1];
				this.chars[j] = temp;
				this.widths[j] = temp1;
				this.positions[j][0] = swap[0];
				this.positions[j][1] = swap[1];
				++i;
				--j;
			}

			if (i >= j) {
				if (start < j) {
					this.sortRange(start, j);
				}

				if (end > i) {
					this.sortRange(i, end);
				}

				return;
			}
		}
	}

	/**
	 * Glyphs are packed left to right, and a new row starts lineHeight lower when the next width
	 * would pass the image edge; a 20 px atlas with widths 8, 8, 8 and 16 px lines gives (0,0),
	 * (8,0), (0,16).
	 */
	private void computePositions() {
		int x = 0;
		int y = 0;
		int imgWidth = this.image.getWidth();
		this.positions = new int[this.chars.length][2];

		for (int i = 0; i < this.chars.length; ++i) {
			if (x + this.widths[i] > imgWidth) {
				x = 0;
				y += this.lineHeight;
			}

			this.positions[i][0] = x;
			this.positions[i][1] = y;
			x += this.widths[i];
		}

	}

	/**
	 * Binary search over the sorted chars; -1 means the atlas lacks the character, which callers
	 * count as zero width and skip when drawing.
	 */
	private int indexOf(char c) {
		int start = 0;
		int end = this.chars.length - 1;

		while (start <= end) {
			int mid = (start + end) / 2;
			if (c < this.chars[mid]) {
				end = mid - 1;
			} else {
				if (c <= this.chars[mid]) {
					return mid;
				}

				start = mid + 1;
			}
		}

		return -1;
	}

	/**
	 * Has no effect in Font mode.
	 */
	public final void setSpacing(int spacing) {
		if (this.font == null) {
			this.spacing = spacing;
		}

	}

	/**
	 * Breaks at a newline, else at the last space in the measured prefix, else inside the word;
	 * returns null for null and an empty array for "".
	 */
	public final String[] wrap(String s, int wrapAtWidth) {
		Vector result = new Vector();
		if (s != null) {
			while (s.length() > 0) {
				int w = 0;

				int i;
				// The loop stops once w reaches wrapAtWidth, so the crossing character is already
				// counted: at width 10 with 4 px glyphs, i ends at 3 with w = 12.
				for (i = 0; w < wrapAtWidth && i < s.length() && s.charAt(i) != '\n'; ++i) {
					if (this.font != null) {
						w += this.font.charWidth(s.charAt(i));
					} else {
						int n;
						if ((n = this.indexOf(s.charAt(i))) != -1) {
							w += this.widths[n] + this.spacing;
						}
					}
				}

				String line;
				if (i >= s.length()) {
					result.addElement(s);
					break;
				}

				if (s.charAt(i) == '\n') {
					line = s.substring(0, i).trim();
					s = s.substring(i + 1);
				} else {
					int space = s.substring(0, i).lastIndexOf(' ');
					if (space != -1) {
						line = s.substring(0, space).trim();
						s = s.substring(space + 1);
					} else {
						if (w > wrapAtWidth && i > 1) i--; // the character that went past the width starts the next line
						// In that example i drops to 2, giving a line of 8 px; with 5 px glyphs w
						// is exactly 10 and nothing is stepped back.
						line = s.substring(0, i).trim();
						s = s.substring(i);
					}
				}

				result.addElement(line);
			}

			String[] lines = new String[result.size()];

			for (int k = 0; k < result.size(); ++k) {
				lines[k] = (String) result.elementAt(k);
			}

			result.removeAllElements();
			return lines;
		} else {
			return null;
		}
	}

	/**
	 * Spacing follows every known character, the last one included, so "ab" with widths 5 and 6
	 * and spacing 1 gives 13.
	 */
	public final int stringWidth(String str) {
		if (str == null) {
			return 0;
		} else if (this.font != null) {
			return this.font.stringWidth(str);
		} else {
			int w = 0;

			for (int i = 0; i < str.length(); ++i) {
				int c;
				if ((c = this.indexOf(str.charAt(i))) != -1) {
					w += this.widths[c] + this.spacing;
				}
			}

			return w;
		}
	}

	public final int getLineHeight() {
		return this.font != null ? this.font.getHeight() : this.lineHeight;
	}

	/**
	 * In atlas mode the anchor is turned into a top-left point, and each glyph is drawn by
	 * clipping to its cell and drawing the whole atlas shifted beneath it.
	 */
	public final void paint(Graphics g, String str, int x, int y, int anchor) {
		if (this.font != null) {
			g.setColor(this.color);
			g.setFont(this.font);
			g.drawString(str, x, y, anchor);
		} else {
			boolean horizontal = false;
			boolean vertical = false;
			// At most one horizontal and one vertical anchor are allowed; LEFT and TOP need no
			// shift, and BOTTOM and BASELINE both raise y by a full lineHeight.
			if ((anchor & Graphics.LEFT) != 0) {
				horizontal = true;
			}

			if ((anchor & Graphics.RIGHT) != 0) {
				if (horizontal) {
					throw new IllegalArgumentException(
							"Sprite::paint(...) - illegal combination of anchors.");
				}

				horizontal = true;
				x -= this.stringWidth(str);
			}

			if ((anchor & Graphics.HCENTER) != 0) {
				if (horizontal) {
					throw new IllegalArgumentException(
							"Sprite::paint(...) - illegal combination of anchors.");
				}

				x -= this.stringWidth(str) >> 1;
			}

			if ((anchor & Graphics.TOP) != 0) {
				vertical = true;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				if (vertical) {
					throw new IllegalArgumentException(
							"Sprite::paint(...) - illegal combination of anchors.");
				}

				vertical = true;
				y -= this.lineHeight;
			}

			if ((anchor & Graphics.BASELINE) != 0) {
				if (vertical) {
					throw new IllegalArgumentException(
							"Sprite::paint(...) - illegal combination of anchors.");
				}

				vertical = true;
				y -= this.lineHeight;
			}

			if ((anchor & Graphics.VCENTER) != 0) {
				if (vertical) {
					throw new IllegalArgumentException(
							"Sprite::paint(...) - illegal combination of anchors.");
				}

				y -= this.lineHeight >> 1;
			}

			int prevClipX = g.getClipX();
			int prevClipY = g.getClipY();
			int prevClipW = g.getClipWidth();
			int prevClipH = g.getClipHeight();
			int clippedTop = Math.max(y, prevClipY);
			int clippedH = Math.min(y + this.lineHeight, prevClipY + prevClipH) - clippedTop;

			for (int i = 0; i < str.length(); ++i) {
				int c;
				if ((c = this.indexOf(str.charAt(i))) != -1) {
					byte w = this.widths[c];
					int srcX = this.positions[c][0];
					int srcY = this.positions[c][1];
					g.setClip(x, clippedTop, w, clippedH);
					// A glyph at atlas (8,16) drawn at (100,50) puts the atlas at (92,34), so the
					// clip shows only that glyph.
					g.drawImage(this.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
					x += w + this.spacing;
				}
			}

			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		}
	}

	public final void paintLines(Graphics g, String[] s, int x, int y, int anchor) {
		for (int i = 0; i < s.length; ++i) {
			this.paint(g, s[i], x, y, anchor);
			y += this.lineHeight;
		}

	}

	/**
	 * Returns the number of lines drawn, or 0 for a null string.
	 */
	public final int paintWrapped(Graphics g, String s, int wrapAtWidth, int x, int y, int anchor) {
		String[] ss;
		if ((ss = this.wrap(s, wrapAtWidth)) == null) {
			return 0;
		} else {
			for (int i = 0; i < ss.length; ++i) {
				this.paint(g, ss[i], x, y, anchor);
				y += this.lineHeight;
			}

			return ss.length;
		}
	}
}
