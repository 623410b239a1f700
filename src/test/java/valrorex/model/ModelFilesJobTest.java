/*
 * Reads a cellset XML file and a species CSV file from the test resources into run 1 of a
 * VRootModel. It then checks that together they make a single record, with the cell group names
 * and the auxin values in place.
 */
package valrorex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import valrorex.controller.VRootController;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;

/** A cellset XML file and a species CSV file become a record of a run. */
class ModelFilesJobTest {

	/**
	 * Resolves a name under /valrorex/ on the test classpath to a file system path, since the read
	 * methods take a path string.
	 */
	static String data(String name) throws Exception {
		return Path.of(ModelFilesJobTest.class.getResource("/valrorex/" + name).toURI()).toString();
	}

	@Test
	void geometryAndSpeciesFilesBecomeTheRunsRecord() throws Exception {
		VRootModel model = new VRootModel();
		model.createSimulationRun(1, new VRootController());
		Species auxin = new Species("auxin", "Auxin", Species.Type.CELL);
		model.readGeometryFromFile(1, data("cellset.xml"));
		// The species values merge into the record that the geometry read created, so the run
		// still holds one record.
		model.readSpeciesFromFile(1, auxin, data("auxin.csv"));

		assertEquals(1, model.getRecordCount(1));
		Record r = model.getRecord(1, 0);
		assertEquals(2, r.getGeometry().getCellCount());
		assertEquals("stele", r.getGeometry().getCellGroupNameById(r.getGeometry().getCellById(1).getGroup()));
		// The auxin values are looked up by cell id, 0.25 for cell 0 and 0.75 for cell 1.
		assertEquals(0.25, r.getData(auxin).get(0));
		assertEquals(0.75, r.getData(auxin).get(1));
	}
}
