/*
 * A serializable value for one machine, compared by its ID and Type.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;

/**
 * A machine (cargo unit) carried on board: its own ID and its type.
 */
public class Kone implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ID;
	public String Type;
	/** The unit was on board before the current choice, so it cannot be removed there. */
	public boolean AddedAlready = false;

	public Kone(String id, String type) {
		this.ID = id;
		this.Type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Kone)) return false;
		Kone other = (Kone) o;
		// String.valueOf turns a null field into the text "null", so nulls compare without
		// throwing and two null IDs count as equal; AddedAlready plays no part.
		return String.valueOf(ID).equals(String.valueOf(other.ID)) && String.valueOf(Type).equals(String.valueOf(other.Type));
	}

	@Override
	public int hashCode() {
		// Built from the same two texts as equals, so equal units hash alike and work in sets and
		// as map keys.
		return String.valueOf(ID).hashCode() * 31 + String.valueOf(Type).hashCode();
	}

	/** "ID Type": the form in which the previous units are stored and read back. */
	@Override
	public String toString() {
		return ID + " " + Type;
	}
}
