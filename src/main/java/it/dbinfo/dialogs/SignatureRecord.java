/*
 * Plain mutable holder of an id, a label and a date. A new record starts with id 0, an empty label
 * and the current date and time from Calendar.getInstance().
 */
package it.dbinfo.dialogs;

import java.util.Calendar;

final class SignatureRecord {

	private int id = 0;
	private String label = "";
	private Calendar date = Calendar.getInstance();
	
	public final void setId(int id) {
		this.id = id;
	}

	public final Calendar getDate() {
		return date;
	}

	public final void setDate(Calendar date) {
		this.date = date;
	}
	
	public final void setLabel(String label) {
		this.label = label;
	}

	public final int getId() {
		return id;
	}
	
	public final String getLabel() {
		return label;
	}

}
