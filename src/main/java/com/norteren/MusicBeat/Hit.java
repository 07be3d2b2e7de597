/*
 * Note record whose identity is its id alone: equals and hashCode ignore pitch, duration and
 * dynamic, so list and set lookups match any two Hits with the same id.
 */
package com.norteren.MusicBeat;

public class Hit {

	int id; // time instance of note
	int pitch;
	int duration;
	int dynamic;
	
	public Hit(int id) {
		super();
		this.id = id;
	}

	public Hit(int pitch, int duration, int dynamic, int id) {
		super();
		this.pitch = pitch;
		this.duration = duration;
		this.dynamic = dynamic;
		this.id = id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		return id + prime;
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
