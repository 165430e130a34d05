import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text icons (emoticons) for TextLayout. The config file's first line holds the strip image and
 * the cell width and height; each further line holds the code of the next cell, left to right.
 */
public final class IconSet {
	public int width, height;
	private Hashtable icons;

	public IconSet(String config) throws IOException {
		InputStream in = getClass().getResourceAsStream(config);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) bytes.write(b);
		in.close();

		String text = new String(bytes.toByteArray(), "UTF-8");
		icons = new Hashtable();
		Image strip = null;
		int cell = 0;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) end = text.length();
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0) continue;
			if (strip == null) {
				int first = line.indexOf(' '), second = line.lastIndexOf(' ');
				width = Integer.parseInt(line.substring(first + 1, second).trim());
				height = Integer.parseInt(line.substring(second + 1));
				strip = Image.createImage(line.substring(0, first));
			}
			else {
				icons.put(line, Image.createImage(strip, cell * width, 0, width, height, Sprite.TRANS_NONE));
				cell++;
			}
		}
	}

	public final boolean isIcon(String code) {
		return icons.containsKey(code);
	}

	public final Image image(String code) {
		return (Image) icons.get(code);
	}
}
