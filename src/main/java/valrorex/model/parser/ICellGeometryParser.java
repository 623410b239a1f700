/*
 * Contract for building a Geometry from a file named by a string.
 */
package valrorex.model.parser;

import valrorex.model.Geometry;

public interface ICellGeometryParser {
	public Geometry getGeometryFromFile(String cellSetFile);
}
