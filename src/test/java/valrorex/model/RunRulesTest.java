/*
 * Tests the model's rules without a server or window. They cover merging and numbering records in
 * a RecordStore, padding and trimming a run's records with setIteration, and equality and hashing
 * of Species and Cell. They also cover the percentile rule of SpeciesRecord.getMaxValue and a
 * serialization round trip of SimulationRecord. Each test builds its own SimulationRun or model,
 * so the tests share only the constants.
 */
package valrorex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valrorex.controller.VRootController;
import valrorex.model.objects.Cell;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.RecordStore;
import valrorex.model.recordstore.SpeciesRecord;
import visualiser.Figure;

/** The rules of runs, records and their stores that stepping, refreshing and Save / Load rest on. */
class RunRulesTest {
	static final Species AUXIN = new Species("auxin", "Auxin", Species.Type.CELL);
	static final Species DII = new Species("DII", "DII-VENUS", Species.Type.CELL);
	/**
	 * A minimal cellset: one cell with one wall whose four points go (0,0), (5,0), (0,5) and back
	 * to (0,0), so the cell closes.
	 */
	static final String ONE_CELL = "<cellsetdata><cells count=\"1\"><cell id=\"0\" group=\"0\"><walls>"
			+ "<wall id=\"0\" group=\"0\"><points><point x=\"0\" y=\"0\"/><point x=\"5\" y=\"0\"/><point x=\"0\" y=\"5\"/>"
			+ "<point x=\"0\" y=\"0\"/></points></wall></walls></cell></cells></cellsetdata>";

	/**
	 * Keys are the index as a string, so values(1, 2) gives {"0"=1.0, "1"=2.0}.
	 */
	static Map<String, Double> values(double... v) {
		Map<String, Double> m = new HashMap<String, Double>();
		for (int i = 0; i < v.length; i++)
			m.put("" + i, v[i]);
		return m;
	}

	@Test
	void updateRecordMergesIntoAnExistingIterationAndInsertsPastTheEnd() {
		SimulationRun run = new SimulationRun(new VRootController(), 1);
		RecordStore store = (RecordStore) run.getRecordStore();
		Record first = new Record(null);
		// Added to an empty store, this record becomes iteration 0.
		first.setRecord(AUXIN, values(1, 2));
		store.addRecord(first);

		Record update = new Record(null);
		update.setIteration(0);
		update.setRecord(DII, values(0.5, 0.3));
		// An update for an existing iteration merges into the stored record and returns it: AUXIN
		// stays and DII is added.
		assertSame(first, store.updateRecord(update));
		assertEquals(values(1, 2), first.getSpeciesData(AUXIN));
		assertEquals(values(0.5, 0.3), first.getSpeciesData(DII));

		Record later = new Record(null);
		later.setIteration(2);
		// Iteration 2 lies past the end of a store of size 1, so the update itself is inserted and
		// returned; the size becomes 3, covering iterations 0 to 2.
		assertSame(later, store.updateRecord(later));
		assertEquals(3, store.size());
		assertSame(later, store.getRecord(2));
		assertEquals(2, later.getIteration());

		// This record never had setIteration called; it merges into record 0, and its DII map
		// replaces the earlier one whole ({"0"=0.7} instead of two values).
		Record noIteration = new Record(null);
		noIteration.setRecord(DII, values(0.7));
		assertSame(first, store.updateRecord(noIteration));
		assertEquals(values(0.7), first.getSpeciesData(DII));
		// Merging added no wall species to the record.
		assertTrue(first.getSpeciesNames(Species.Type.WALL).isEmpty());
	}

	@Test
	void removedRecordsAreDetachedAndTheLaterOnesRenumbered() {
		SimulationRun run = new SimulationRun(new VRootController(), 1);
		// setIteration(3) fills the store up to iteration 3, four records in all.
		run.setIteration(3);
		RecordStore store = (RecordStore) run.getRecordStore();
		Record second = store.getRecord(1);
		Record last = store.getRecord(3);
		// Removing record 1 clears its store link, and the record that was at 3 is renumbered to
		// 2.
		store.removeRecord(1);
		assertNull(second.getStore());
		assertEquals(2, last.getIteration());
		// Everything from index 1 on is dropped and detached, leaving record 0 alone.
		store.removeRecordsStartingFrom(1);
		assertNull(last.getStore());
		assertEquals(1, store.size());
	}

	@Test
	void aRunsLastRecordIsFoundByItsSimIDAndAnEmptyGeometryHasBounds() {
		VRootModel model = new VRootModel();
		model.createSimulationRun(1, new VRootController());
		model.getSimulationRun(1).setInitialRecord(new Record(null));
		// The last record of run 1 is found by its simID, and a Geometry with no cells still gives
		// a bounding rectangle.
		assertNotNull(model.getLastAvailableRecord(1));
		assertNotNull(new Geometry().getBoundingRectangle());
	}

	@Test
	void equalSpeciesAndCellsHashAlikeAndSpeciesTypesCompareBothWays() {
		// Species equality ignores the name's case and the display name, so "auxin" and "AUXIN"
		// collapse to one set entry; this only works if hashCode agrees with equals.
		assertEquals(1, new HashSet<Species>(List.of(AUXIN, new Species("AUXIN", null, Species.Type.CELL))).size());
		Cell cell = Geometry.parseXMLString(ONE_CELL).getCellById(0);
		// A copy made with Cell's copy constructor equals the original and hashes alike.
		assertEquals(1, new HashSet<Cell>(List.of(cell, new Cell(cell))).size());
		Comparator<Species.Type> order = Species.Type.getComparator();
		// For every pair of types, compare(a, b) and compare(b, a) must have opposite signs, or
		// both be zero.
		for (Species.Type a : Species.Type.values())
			for (Species.Type b : Species.Type.values())
				assertEquals(-Integer.signum(order.compare(b, a)), Integer.signum(order.compare(a, b)), a + " " + b);
	}

	@Test
	void setIterationPadsTheStoreOrDropsTheLaterRecords() {
		SimulationRun run = new SimulationRun(new VRootController(), 1);
		run.setIteration(3);
		// Padding from an empty run to iteration 3 gives four records, and going back to 1 leaves
		// one record with the run at iteration 0.
		assertEquals(4, run.getRecordStore().size());
		assertEquals(3, run.getIteration());
		run.setIteration(1);
		assertEquals(1, run.getRecordStore().size());
		assertEquals(0, run.getIteration());
	}

	@Test
	void maxValueTakesThePercentileExceptOutOfRangeOrZero() {
		// The values are 1 to 10 shuffled; the 0.9 percentile gives 9, while 0.05 and 1.5 both
		// give the plain maximum 10.
		SpeciesRecord sr = new SpeciesRecord(AUXIN, new double[] { 10, 1, 9, 2, 8, 3, 7, 4, 6, 5 }, null);
		assertEquals(9, sr.getMaxValue(0.9));
		assertEquals(10, sr.getMaxValue(0.05));
		assertEquals(10, sr.getMaxValue(1.5));
		SpeciesRecord zeros = new SpeciesRecord(AUXIN, new double[] { 0, 0, 0, 4 }, null);
		// In {0, 0, 0, 4} the 0.5 percentile would be a zero, so the maximum 4 is returned
		// instead.
		assertEquals(4, zeros.getMaxValue(0.5));
	}

	@Test
	void aSavedSimulationRecordReadsBackWithItsRecordsModelsAndFigure() throws Exception {
		SimulationRun run = new SimulationRun(new VRootController(), 1);
		Record r = new Record(null);
		r.setGeometry(Geometry.parseXMLString(ONE_CELL));
		r.setRecord(AUXIN, values(2.5));
		run.setInitialRecord(r);
		run.setMaxIterations(20);
		SimulationModel model = new SimulationModel("at_cwd", new Species[] { AUXIN }, null);
		model.setParameter("PIAAH", "0.56");
		run.addLoadedSimulationModel(model);
		Map<String, Serializable> settings = new HashMap<String, Serializable>();
		// The configuration key is the literal text "jtfIterations.getText()", and the map holds
		// Serializable values.
		settings.put("jtfIterations.getText()", "20");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Plain Java serialization into a byte array and back, so every object the
		// SimulationRecord reaches must be Serializable.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new SimulationRecord(run, settings, new Figure(new Species[] { AUXIN, DII })));
		}
		SimulationRecord back;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			back = (SimulationRecord) in.readObject();
		}
		SimulationRun loaded = back.getSimulationRun();
		// The run read back is a new object, yet it keeps max iterations, species data, geometry,
		// loaded model parameters, configuration and figure.
		assertNotSame(run, loaded);
		assertEquals(20, loaded.getMaxIterations());
		assertEquals(values(2.5), loaded.getRecord(0).getSpeciesData(AUXIN));
		assertEquals(1, loaded.getRecord(0).getGeometry().getCellCount());
		assertEquals("0.56", loaded.getLoadedParameter("at_cwd", "PIAAH").getValue());
		assertEquals("20", back.getConfiguration().get("jtfIterations.getText()"));
		assertEquals(2, back.getFigure().getSpeciesCount());
		// The loaded record's store link points at the loaded run's own store, so the back-links
		// survive deserialization.
		assertTrue(loaded.getRecord(0).getStore() == loaded.getRecordStore());
		// Setting the geometry on a loaded record must run without throwing.
		loaded.getRecord(0).setGeometry(loaded.getRecord(0).getGeometry());
	}
}
