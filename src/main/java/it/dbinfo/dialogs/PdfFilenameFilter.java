/*
 * Filename filter for directory listings that accepts any name ending in .pdf, ignoring letter
 * case.
 */
package it.dbinfo.dialogs;

import java.io.File;
import java.io.FilenameFilter;

final class PdfFilenameFilter implements FilenameFilter {

	PdfFilenameFilter(PdfSignerFrame frame) {
	}

	final public boolean accept(File dir, String name) {
        if(name.toLowerCase().endsWith(".pdf"))
           return true;
        
        return false;
    }

}
