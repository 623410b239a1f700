/*
 * Tests CellsetGeometryParser on two XML layouts. In the first, walls are written inside each
 * cell; in the second, they are listed once and referenced by id. Both must give closed cell
 * polygons and group names, and a cell whose walls don't close must be rejected. Also tests
 * D2CSVparser on species CSV files written to a JUnit temporary directory.
 */
package valrorex.model.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorex.model.Geometry;
import valrorex.model.exceptions.ImproperlyStructuredCellWallsException;
import valrorex.model.objects.Cell;
import valrorex.model.parser.exceptions.UnexpectedCSVFileFormatException;

class ParsersTest {
	/**
	 * JUnit creates a new empty directory for each test.
	 */
	@TempDir
	Path dir;

	/**
	 * Builds a two-point wall element in wall group 0, running from (x1,y1) to (x2,y2).
	 */
	static String wall(int id, int x1, int y1, int x2, int y2) {
		return "<wall id=\"" + id + "\" group=\"0\"><points><point x=\"" + x1 + "\" y=\"" + y1
				+ "\"/><point x=\"" + x2 + "\" y=\"" + y2 + "\"/></points></wall>";
	}

	/**
	 * Names cell group 1 "stele" and wall group 0 "wall".
	 */
	static final String GROUPS = "<groups><cellgroups><group id=\"1\" name=\"stele\"/></cellgroups>"
			+ "<wallgroups><group id=\"0\" name=\"wall\"/></wallgroups></groups>";

	@Test
	void cellsetWithInlinedWallsGivesClosedCellsAndGroupNames() {
		// Four walls trace the square (0,0), (10,0), (10,10), (0,10) and back to (0,0).
		String xml = "<cellsetdata><cells count=\"1\"><cell id=\"4\" group=\"1\"><walls>"
				+ wall(0, 0, 0, 10, 0) + wall(1, 10, 0, 10, 10) + wall(2, 10, 10, 0, 10) + wall(3, 0, 10, 0, 0)
				+ "</walls></cell></cells>" + GROUPS + "</cellsetdata>";
		Geometry g = new CellsetGeometryParser().getGeometryFromString(xml);
		Cell c = g.getCellById(4);
		// The polygon lists each corner once and then the start again, five points for four walls.
		assertArrayEquals(new int[] { 0, 10, 10, 0, 0 }, c.getXpoints());
		assertArrayEquals(new int[] { 0, 0, 10, 10, 0 }, c.getYpoints());
		assertEquals("stele", g.getCellGroupNameById(c.getGroup()));
		assertEquals("wall", g.getWallGroupNameById(0));
		// The tissue width is 10, the largest x of any point.
		assertEquals(10, g.getTissueWidth());
	}

	@Test
	void cellsetWithSharedWallsChainsThemReversingWhereNeeded() {
		// Cell 1 lists walls 1, 4, 6, 5, and wall 1 is shared with cell 0. The parser chains the
		// walls by matching end points, not by list order: wall 1 (10,0)-(10,10), then wall 5
		// reversed to (10,10)-(20,10), wall 6 (20,10)-(20,0), wall 4 (20,0)-(10,0).
		String xml = "<cellsetdata><walls>" + wall(0, 0, 0, 10, 0) + wall(1, 10, 0, 10, 10)
				+ wall(2, 10, 10, 0, 10) + wall(3, 0, 10, 0, 0) + wall(4, 20, 0, 10, 0) + wall(5, 20, 10, 10, 10)
				+ wall(6, 20, 10, 20, 0) + "</walls><cells count=\"2\">"
				+ "<cell id=\"0\" group=\"1\"><walls><wall id=\"0\"/><wall id=\"1\"/><wall id=\"2\"/><wall id=\"3\"/></walls></cell>"
				+ "<cell id=\"1\" group=\"1\"><walls><wall id=\"1\"/><wall id=\"4\"/><wall id=\"6\"/><wall id=\"5\"/></walls></cell>"
				+ "</cells>" + GROUPS + "</cellsetdata>";
		Geometry g = new CellsetGeometryParser().getGeometryFromString(xml);
		Cell c = g.getCellById(1);
		assertArrayEquals(new int[] { 10, 10, 20, 20, 10 }, c.getXpoints());
		assertArrayEquals(new int[] { 0, 10, 10, 0, 0 }, c.getYpoints());
		// The shared wall 1 is counted once, so the geometry holds seven walls.
		assertEquals(7, g.getWalls().size());
		// Width 20 comes from the second cell's right edge.
		assertEquals(20, g.getTissueWidth());
	}

	@Test
	void cellWhoseWallsDoNotCloseIsRejected() throws Exception {
		Path file = dir.resolve("open.xml");
		// Three walls end at (5,10) and never return to (0,0), so the cell cannot close.
		Files.writeString(file, "<cellsetdata><cells count=\"1\"><cell id=\"7\" group=\"1\"><walls>"
				+ wall(0, 0, 0, 10, 0) + wall(1, 10, 0, 10, 10) + wall(2, 10, 10, 5, 10)
				+ "</walls></cell></cells></cellsetdata>");
		ImproperlyStructuredCellWallsException e = assertThrows(ImproperlyStructuredCellWallsException.class,
				() -> new CellsetGeometryParser().getGeometryFromFile(file.toString()));
		// The message starts with the cell id and the first wall given by its first and last
		// points, in Point's "(x,y)" form.
		assertTrue(e.getMessage().startsWith("cell id=<7>; {[(0,0),..,(10,0)],"), e.getMessage());
	}

	@Test
	void speciesCsvGivesCellIdsAndRowsAndRejectsMismatchedColumnsOrAMissingFile() throws Exception {
		Path csv = dir.resolve("species.csv");
		// The first row holds cell ids and each later row one set of concentrations, so this file
		// has two data rows; getDataRow(1) is the second.
		Files.writeString(csv, "3,5,8\n0.5,1.5,2.5\n1,2,3\n");
		D2CSVparser p = new D2CSVparser(csv.toString());
		assertArrayEquals(new int[] { 3, 5, 8 }, p.getCellIDs());
		assertEquals(2, p.getSizeOfConcentrationRows());
		assertArrayEquals(new double[] { 1, 2, 3 }, p.getDataRow(1));

		// Two cell ids but a data row with one value is a format error.
		Files.writeString(csv, "3,5\n0.5\n");
		assertThrows(UnexpectedCSVFileFormatException.class, () -> new D2CSVparser(csv.toString()));
		// A missing file is reported as the unchecked UncheckedIOException.
		assertThrows(UncheckedIOException.class, () -> new D2CSVparser(dir.resolve("missing.csv").toString()));
	}
}
