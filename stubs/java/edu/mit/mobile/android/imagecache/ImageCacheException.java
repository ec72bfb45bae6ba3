/* Stand-in for MIT's image cache library (not served by any registry): only the members the app calls. */
package edu.mit.mobile.android.imagecache;

public class ImageCacheException extends Exception {
	public ImageCacheException(String message) {
		super(message);
	}
}
