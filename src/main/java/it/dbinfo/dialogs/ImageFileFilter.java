/*
 * File chooser filter that keeps directories visible for navigation and accepts files ending in
 * .png, .jpg or .jpeg.
 */
package it.dbinfo.dialogs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ImageFileFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		if(f.isDirectory())
			return true;
		
		String filename = f.getName();
		// The name is lower-cased before each test, so "Photo.JPG" matches as well as "photo.jpg".
		if(filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".jpeg"))
			return true;
		
		return false;
	}

	@Override
	public String getDescription() {
		return "File Immagine (*.png, *.jpg, *.jpeg)";
	}
	
}
