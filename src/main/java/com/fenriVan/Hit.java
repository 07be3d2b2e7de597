/*
 * Holds one note's pitch, duration, dynamic and id; equals and hashCode compare only id, so two
 * hits with the same id count as the same note.
 */
package com.fenriVan;

public class Hit {
	int pitch, duration, dynamic;
	public int id;

	public Hit(int p, int d, int dy, int i) {
		pitch = p;
		duration = d;
		dynamic = dy;
		id = i;
	}
	
	public Hit(int i){
		id = i;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Hit other = (Hit) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
