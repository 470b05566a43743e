/*
 * Caches images from /res/ by name so each is created once; releasing a name only drops the cache
 * entry, so the next load creates the image again.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images under /res/, loaded once and kept by name until released.
 */
public final class ResourceLoader {
	private static Hashtable images = new Hashtable();

	public static Image loadImage(String name) throws EngineException {
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				image = Image.createImage("/res/" + name);
			} catch (Exception e) {
				// Any failure, a missing resource included, becomes an EngineException naming the
				// file, and nothing is cached, so a later call tries again.
				throw new EngineException("ResourceLoader::loadImage(...) - can't load " + name);
			}
			images.put(name, image);
		}
		return image;
	}

	public static Image load(String name) throws EngineException {
		return loadImage(name);
	}

	/**
	 * Tells only whether the image is cached now, not whether the resource exists.
	 */
	public static boolean exists(String name) {
		return images.containsKey(name);
	}

	public static void releaseImage(String name) {
		images.remove(name);
	}

	public static void unloadImage(String name) {
		releaseImage(name);
	}

	public static Image createImage(int width, int height) {
		return Image.createImage(width, height);
	}
}
