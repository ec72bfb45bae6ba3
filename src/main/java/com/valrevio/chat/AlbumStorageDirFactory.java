/*
 * Abstract hook mapping an album name to its storage directory.
 */
package com.valrevio.chat;

import java.io.File;

abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
