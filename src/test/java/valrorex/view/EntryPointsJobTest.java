/*
 * Runs FrameDemo's main on the event thread and checks that its window shows exactly one
 * CellDrawingPanel. Then it runs three test main methods and passes if each returns without
 * throwing.
 */
package valrorex.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import visualiser.viewpanel.view.CellDrawingPanel;
import visualiser.viewpanel.view.FrameDemo;

/** The demo window and the main methods that do nothing by design. */
class EntryPointsJobTest {

	@Test
	void frameDemoOpensItsWindowWithAnEmptyDrawingPanel() throws Exception {
		// invokeAndWait lets the frame be built and shown before the windows are searched.
		SwingUtilities.invokeAndWait(() -> FrameDemo.main(new String[0]));
		// Frame.getFrames returns every frame the application made; the title and isShowing pick
		// out the demo.
		Frame demo = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "Frame Demo".equals(f.getTitle()))
				.findFirst().orElse(null);
		assertNotNull(demo);
		List<CellDrawingPanel> panels = new ArrayList<CellDrawingPanel>();
		// Uses ProgramJobsTest's collect to walk the demo's component tree.
		ProgramJobsTest.collect(demo, CellDrawingPanel.class, p -> p.isShowing(), panels);
		assertEquals(1, panels.size());
		// The demo window is disposed so it does not linger.
		demo.dispose();
	}

	@Test
	void testMainsRunAndEnd() throws Exception {
		valrorex.model.Test.main(new String[0]);
		valrorex.model.recordstore.Test.main(new String[0]);
		visualiser.viewpanel.model.TestModel.main(new String[0]);
	}
}
