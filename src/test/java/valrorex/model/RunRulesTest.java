package valrorex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valrorex.controller.VRootController;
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
		first.setRecord(AUXIN, values(1, 2));
		store.addRecord(first);

		Record update = new Record(null);
		update.setIteration(0);
		update.setRecord(DII, values(0.5, 0.3));
		assertSame(first, store.updateRecord(update));
		assertEquals(values(1, 2), first.getSpeciesData(AUXIN));
		assertEquals(values(0.5, 0.3), first.getSpeciesData(DII));

		Record later = new Record(null);
		later.setIteration(2);
		assertSame(later, store.updateRecord(later));
		assertEquals(3, store.size());
		assertSame(later, store.getRecord(2));
		assertEquals(2, later.getIteration());
	}

	@Test
	void setIterationPadsTheStoreOrDropsTheLaterRecords() {
		SimulationRun run = new SimulationRun(new VRootController(), 1);
		run.setIteration(3);
		assertEquals(4, run.getRecordStore().size());
		assertEquals(3, run.getIteration());
		run.setIteration(1);
		assertEquals(1, run.getRecordStore().size());
		assertEquals(0, run.getIteration());
	}

	@Test
	void maxValueTakesThePercentileExceptOutOfRangeOrZero() {
		SpeciesRecord sr = new SpeciesRecord(AUXIN, new double[] { 10, 1, 9, 2, 8, 3, 7, 4, 6, 5 }, null);
		assertEquals(9, sr.getMaxValue(0.9));
		assertEquals(10, sr.getMaxValue(0.05));
		assertEquals(10, sr.getMaxValue(1.5));
		SpeciesRecord zeros = new SpeciesRecord(AUXIN, new double[] { 0, 0, 0, 4 }, null);
		assertEquals(4, zeros.getMaxValue(0.5));
	}

	@Test
	void aSavedSimulationRecordReadsBackWithItsRecordsModelsAndFigure() throws Exception {
		SimulationRun run = new SimulationRun(new VRootController(), 1);
		Record r = new Record(null);
		r.setGeometry(Geometry.parseXMLString("<cellsetdata><cells count=\"1\"><cell id=\"0\" group=\"0\"><walls>"
				+ "<wall id=\"0\" group=\"0\"><points><point x=\"0\" y=\"0\"/><point x=\"5\" y=\"0\"/><point x=\"0\" y=\"5\"/>"
				+ "<point x=\"0\" y=\"0\"/></points></wall></walls></cell></cells></cellsetdata>"));
		r.setRecord(AUXIN, values(2.5));
		run.setInitialRecord(r);
		run.setMaxIterations(20);
		SimulationModel model = new SimulationModel("at_cwd", new Species[] { AUXIN }, null);
		model.setParameter("PIAAH", "0.56");
		run.addLoadedSimulationModel(model);
		Map<String, Serializable> settings = new HashMap<String, Serializable>();
		settings.put("jtfIterations.getText()", "20");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new SimulationRecord(run, settings, new Figure(new Species[] { AUXIN, DII })));
		}
		SimulationRecord back;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			back = (SimulationRecord) in.readObject();
		}
		SimulationRun loaded = back.getSimulationRun();
		assertNotSame(run, loaded);
		assertEquals(20, loaded.getMaxIterations());
		assertEquals(values(2.5), loaded.getRecord(0).getSpeciesData(AUXIN));
		assertEquals(1, loaded.getRecord(0).getGeometry().getCellCount());
		assertEquals("0.56", loaded.getLoadedParameter("at_cwd", "PIAAH").getValue());
		assertEquals("20", back.getConfiguration().get("jtfIterations.getText()"));
		assertEquals(2, back.getFigure().getSpeciesCount());
		assertTrue(loaded.getRecord(0).getStore() == loaded.getRecordStore());
	}
}
