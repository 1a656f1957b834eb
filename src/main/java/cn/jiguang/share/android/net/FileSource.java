/*
 * Supplies the bytes of one file on disk, named by the path given to setPath.
 */
package cn.jiguang.share.android.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileSource extends StreamSource {
	private File file;
	
	/**
	 * Must be called before openStream, length or toString, since all three use the file set here.
	 */
	public void setPath(String path) {
		file = new File(path);		
	}
	
	@Override
	protected InputStream openStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public String toString() {
		return file.toString();
	}

	@Override
	protected long length() {
		// File.length returns 0 for a missing file, while openStream throws FileNotFoundException
		// for it.
		return file.length();
	}

}
