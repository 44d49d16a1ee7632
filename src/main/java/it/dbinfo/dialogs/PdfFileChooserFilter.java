/*
 * File chooser filter that keeps directories visible for navigation and otherwise accepts only
 * names ending in .pdf, ignoring letter case.
 */
package it.dbinfo.dialogs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PdfFileChooserFilter extends FileFilter {

	@Override
	public boolean accept(File f) {
		if(f.isDirectory())
			return true;
		
		String filename = f.getName();
		if(filename.toLowerCase().endsWith(".pdf"))
			return true;
		
		return false;
	}

	@Override
	public String getDescription() {
		return "File PDF (*.pdf)";
	}
	
}
