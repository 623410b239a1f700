/*
 * Covers two controller rules. RunnableBlockingQueueList must make a blocking submit wait until
 * its job has run, even behind a job that is already running. VRootController must report a failed
 * server call for a cell edit on the console, through printErr.
 */
package valrorex.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import valrorex.model.VRootModel;
import valrorex.model.recordstore.Record;
import valrorex.view.SystemOutputAdapter;

/** The job queue that stepping waits on, and how the controller reports a failed server call. */
class ControllerRulesTest {

	/**
	 * Keeps the interrupt flag set if the sleep is interrupted, so the lambdas below need not
	 * declare InterruptedException.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Test
	void aBlockingJobReturnsOnlyAfterItRanWhileAnotherJobWasRunning() throws Exception {
		RunnableBlockingQueueList queues = new RunnableBlockingQueueList("test");
		queues.createQueue(1);
		CountDownLatch running = new CountDownLatch(1);
		queues.addRunnableToQueue(1, () -> {
			running.countDown();
			sleep(300);
		});
		// Waiting on the latch ensures the first job has started before the blocking one is
		// queued, so the blocking job must wait behind a running job.
		running.await();
		AtomicBoolean ran = new AtomicBoolean();
		queues.addBlockingRunnableToQueue(1, () -> {
			sleep(300);
			ran.set(true);
		});
		// Had addBlockingRunnableToQueue returned as soon as the job was queued, ran would still
		// be false here.
		assertTrue(ran.get());
		queues.removeAllQueues();
	}

	@Test
	void aCellEditTheServerDoesNotTakeIsReportedOnTheConsole() {
		VRootController controller = new VRootController();
		// The previous server name is kept and put back in the finally block, whatever the test's
		// outcome.
		String server = controller.getServerName();
		// Nothing listens on port 1, so the server call behind the cell edit fails.
		controller.setServerName("http://127.0.0.1:1");
		controller.setModel(new VRootModel());
		List<String> errors = new ArrayList<String>();
		controller.setConsoleOutput(new SystemOutputAdapter() {
			@Override
			public void printErr(int simID, String message) {
				errors.add(message);
			}
		});
		try {
			controller.createSimulationRun(1);
			Record r = new Record(null);
			controller.getSimulationRun(1).setInitialRecord(r);
			// Sets auxin of cell "3" to 0.5; the failure must reach printErr with the exact
			// message asserted below, and errors.toString() shows what was reported if it did not.
			controller.fireCellSpeciesUpdated(r, "3", "auxin", 0.5);
			assertTrue(errors.contains("Information update failed: set_species_data failed"), errors.toString());
		} finally {
			controller.setServerName(server);
		}
	}
}
