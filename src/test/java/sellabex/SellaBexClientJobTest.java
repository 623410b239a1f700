/*
 * Runs one full TCP session of SellaBexClient against a StandInServer: login, listing models and
 * tissues, loading a tissue and a model, reading the record and species data, and stepping. A
 * second server, built with a different secret, checks that a refused login leaves the client
 * unconnected.
 */
package sellabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valrorex.model.recordstore.Record;
import vroot.StandInServer;

/** The TCP line-protocol client drives a simulation on the stand-in server. */
class SellaBexClientJobTest {

	@Test
	void loginWithTheClientsSecretThenModelsTissueStepsAndData() throws Exception {
		try (StandInServer server = new StandInServer("_AUTH_SECRET_PLACEHOLDER")) {
			SellaBexClient client = new SellaBexClient(0, "127.0.0.1", server.tcpPort, null);
			assertTrue(client.isConnected());
			assertTrue(Arrays.asList(client.getAvailableModelsNames()).contains("at_cwd"));
			// The first tissue name the server offers is used, so the test does not depend on a
			// particular tissue list.
			assertTrue(client.setTissueFile(client.getAvailableTissueNames()[0]));
			assertTrue(client.initTissue());
			client.addModelByName("at_cwd");
			Record r = client.getRecord();
			int cells = r.getGeometry().getCellCount();
			assertTrue(cells > 50);
			// Species data carries one auxin value per cell, so its size matches the geometry's
			// cell count, both with no arguments and with the null filters.
			assertEquals(cells, client.getSpeciesData("auxin").size());
			assertEquals(cells, client.getRecord(null, null).getGeometry().getCellCount());
			client.setGrowth(true);
			assertEquals(0, client.getCurrentIteration());
			// step returns the new iteration number, so the count goes from 0 to 1 here and
			// getCurrentIteration then agrees.
			assertEquals(1, client.step());
			assertEquals(1, client.getCurrentIteration());
			client.disconnect();
		}
		// This server expects a different secret, so the login fails and isConnected reports
		// false.
		try (StandInServer server = new StandInServer("another secret")) {
			assertFalse(new SellaBexClient(0, "127.0.0.1", server.tcpPort, null).isConnected());
		}
	}
}
