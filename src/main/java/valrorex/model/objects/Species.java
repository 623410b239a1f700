/*
 * Describes a species by internal name, display name and a Type of cell, wall or (cell,wall).
 * Identity ignores letter case in the name: equals, hashCode and compareTo all treat names
 * case-insensitively together with the type.
 */
package valrorex.model.objects;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Locale;

public class Species implements Serializable, Comparable<Species> {
	private static final long serialVersionUID = -7826934725101620137L;

	public static enum Type {
		CELL("cell"), CELL_WALL("(cell,wall)"), WALL("wall");
		
		private String text;
		
		Type(String text) {
	        this.text = text;
	    }
		
		/**
		 * Matches the type's text ignoring case, so "WALL" gives WALL and "(Cell,Wall)" gives
		 * CELL_WALL; null or any other text returns null.
		 */
		public static Type fromString(String text) {
	        if (text != null) {
	          for (Type t : Type.values()) {
	            if (text.equalsIgnoreCase(t.text)) {
	              return t;
	            }
	          }
	        }
	        return null;
	     }
		
		/**
		 * Orders WALL before CELL_WALL before CELL.
		 */
		public static Comparator<Type> getComparator() {
			return new Comparator<Species.Type>() {

				@Override
				public int compare(Type o1, Type o2) {
					switch (o1) {
					case CELL:
						switch (o2) {
						case CELL:
							return 0;
						case CELL_WALL:
							return 1;
						case WALL:
							return 1;
						}
						break;
					case CELL_WALL:
						switch (o2) {
						case CELL:
							return -1;
						case CELL_WALL:
							return 0;
						case WALL:
							return 1;
						}
						break;
					case WALL:
						switch (o2) {
						case CELL:
							return -1;
						case CELL_WALL:
							return -1;
						case WALL:
							return 0;
						}
						break;
					}
					return 0;
				}
			};
		}
	}

	private String name;
	private String publicName;
	Type type;

	public Species(String speciesName, String publicName, Type type) {
		this.name = speciesName;
		this.publicName = publicName;
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public String getPublicName() {
		return this.publicName;
	}

	public Type getType() {
		return this.type;
	}

	public boolean getIsItalics() {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Species) {
			Species o = (Species) obj;
			// Example: "ATP" of type CELL equals "atp" of type CELL, but not "atp" of type WALL.
			if (this.name.equalsIgnoreCase(o.name) && this.type.equals(o.type)) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Lowercasing with Locale.ROOT makes names that differ only in letter case hash alike,
		// matching equals.
		return name.toLowerCase(Locale.ROOT).hashCode() + type.hashCode();
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public int compareTo(Species o) {
		// Orders first by the enum's declaration order (CELL, then CELL_WALL, then WALL), which is
		// the reverse of getComparator, and then by name ignoring case.
		int r = type.compareTo(o.type);
		if (r != 0) {
			return r;
		} else {
			return name.compareToIgnoreCase(o.name);
		}
	}

}
