/*
 * Drives the whole program, as VRoot.main assembles it, against a StandInServer. It finds Swing
 * components in the open windows, clicks them, types into them and dispatches mouse events, then
 * checks the controller's records, the console and the values ask reads from the server. The tests
 * share the static window, tab pane and controller and follow one session in @Order order, each
 * starting where the previous one left off. The order numbers skip 8, 11 and 17, and test 7 is
 * declared after test 10. Actions run on the event thread through edt, and results that arrive
 * later are polled with waitFor.
 */
package valrorex.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import valrorex.VRoot;
import valrorex.controller.AbstractController;
import valrorex.controller.VRootController;
import valrorex.model.AbstractModel;
import valrorex.model.Parameter;
import valrorex.model.SimulationRun;
import valrorex.model.objects.Cell;
import valrorex.model.objects.SimulationModel;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.SpeciesRecord;
import valrorex.view.settingspanel.CarrierCheckBox;
import valrorex.view.settingspanel.DefaultSettingsPanel;
import valrorex.view.settingspanel.ParameterField;
import vroot.StandInServer;
import visualiser.Figure;
import visualiser.viewpanel.view.CellDrawingPanel;
import visualiser.viewpanel.view.CellView;
import visualiser.viewpanel.view.ControlBar;
import visualiser.viewpanel.view.VisualiserPanel;
import visualiser.viewpanel.view.tabs.ButtonTabComponent;
import visualiser.viewpanel.view.tabs.MyTabbedPane;
import visualiser.viewpanel.view.tabs.VisualiserTab;

/**
 * The program's jobs, one test each, on the program as VRoot.main joins it, against the stand-in
 * server. The tests follow one user session, in order.
 */
@TestMethodOrder(OrderAnnotation.class)
class ProgramJobsTest {
	/**
	 * PIN is a cell-wall species, so its record holds one value per wall; pinWallsOn counts those.
	 */
	static final Species AUXIN = new Species("auxin", null, Species.Type.CELL);
	static final Species PIN = new Species("PIN", null, Species.Type.CELL_WALL);

	static StandInServer server;
	static DisplayViewFrame view;
	static VRootController controller;
	static MyTabbedPane tabs;
	/**
	 * The directory is static, so one directory serves all tests of the class.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = new StandInServer("unused");
		// The server's URL becomes the program's first argument, which VRoot.main passes to
		// setServerName.
		VRoot.main(new String[] { server.url() });
		view = find(DisplayViewFrame.class, v -> true);
		tabs = find(MyTabbedPane.class, t -> true);
		// The VRootController is reached through the first VisualiserPanel: the getModel of that
		// panel's controller returns it.
		controller = (VRootController) find(VisualiserPanel.class, p -> true).getController().getModel();
	}

	@AfterAll
	static void stop() {
		// Every window is disposed, dialogs included, before the server closes.
		for (Window w : Window.getWindows())
			w.dispose();
		server.close();
	}

	// ---- helpers: the window's components, waiting, and the event thread ----

	static <T> T find(Class<T> type, Predicate<T> p) {
		// Returns the first match in window order, or null; several waits depend on that null to
		// mean absent.
		List<T> all = findAll(type, p);
		return all.isEmpty() ? null : all.get(0);
	}

	/**
	 * Only showing windows are searched, so disposed or hidden dialogs are skipped.
	 */
	static <T> List<T> findAll(Class<T> type, Predicate<T> p) {
		List<T> found = new ArrayList<T>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				collect(w, type, p, found);
		return found;
	}

	/**
	 * Depth first, parent before children; the predicate is only asked about components of the
	 * given type.
	 */
	static <T> void collect(Component c, Class<T> type, Predicate<T> p, List<T> found) {
		if (type.isInstance(c) && p.test(type.cast(c)))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, p, found);
	}

	/**
	 * Polls up to 300 times at 100 ms, about 30 seconds. A RuntimeException from the condition,
	 * such as a null from find or a failed cast, counts as not yet true.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			try {
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				// not there yet
			}
			Thread.sleep(100);
		}
		fail("timed out waiting for: " + what);
	}

	static void edt(Runnable r) throws Exception {
		// Runs on the event thread and waits, so the assertions after it see the change; an
		// exception inside arrives wrapped.
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T button(Class<T> type, String text) {
		// Matches by exact text; the type may be JButton, JRadioButton or JMenuItem, as all are
		// AbstractButtons.
		return find(type, b -> text.equals(((AbstractButton) b).getText()));
	}

	/** Approves the file chooser that a modal dialog shows, with the given file. */
	static void approve(File file) throws Exception {
		// The chooser opens in a modal dialog, so callers trigger it with invokeLater and must not
		// be on the event thread; it is polled for, then given the file and approved on the event
		// thread.
		waitFor("a file chooser", () -> find(JFileChooser.class, c -> true) != null);
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	static JButton runButton() {
		// The one run button shows Run, Pause or Continue as the run's state changes, so all three
		// texts are matched.
		return find(JButton.class, b -> Arrays.asList("Run", "Pause", "Continue").contains(b.getText()));
	}

	static int selectedSimID() {
		// Each simulation tab is a VisualiserTab, and its simID names the run it shows.
		return ((VisualiserTab) tabs.getSelectedComponent()).getSimID();
	}

	static VisualiserPanel panel() {
		return find(VisualiserPanel.class, p -> p.isShowing());
	}

	static String console() {
		// The console is read from the frame's text pane; its text depends on the selected tab
		// (see test 15).
		return view.tpConsole.getText();
	}

	static void focusLost(JTextField field) {
		// Calls the focus listeners directly, which needs no real keyboard focus.
		for (FocusListener l : field.getFocusListeners())
			l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
	}

	static void mouse(Component c, int id, int x, int y, boolean popup) throws Exception {
		// Click count 1; with popup set, the event uses button 3 and is flagged as a popup
		// trigger, so context menus open.
		edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, popup,
				popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
	}

	static JButton tabButton(int tabIndex) {
		ButtonTabComponent header = (ButtonTabComponent) tabs.getTabComponentAt(tabIndex);
		// Child 1 of the header is its button, since ButtonTabComponent adds the title label
		// first.
		return (JButton) header.getComponent(1);
	}

	static long pinWallsOn(int simID) {
		SpeciesRecord pin = controller.getRecord(simID, 0).getData(PIN);
		// Counts the walls of record 0 whose PIN value is exactly 1.0, that is, switched on.
		return pin.getValues().values().stream().filter(v -> v == 1.0).count();
	}

	// ---- the jobs ----

	@Test
	@Order(1)
	void startOpensTheFirstSimulationTabConnectedToTheServer() throws Exception {
		assertEquals("Simulation 1", tabs.getTitleAt(0));
		// The model list arrives after the connection is made, so it is polled for; the server
		// offers two models.
		waitFor("the models of the server", () -> controller.getSimulationRun(1).getAvailableModelNames().length == 2);
		// Both connection lines must appear in this order, joined by a newline.
		assertTrue(console().contains("Establishing server connection...\nServer connected successfully."));
		List<String> models = Arrays.asList(controller.getSimulationRun(1).getAvailableModelNames());
		assertTrue(models.containsAll(Arrays.asList("at_cwd", "DIIq")));
	}

	@Test
	@Order(2)
	void choosingAGeometryDrawsTheTissueAndInitialisesTheSimulation() throws Exception {
		// Choosing a geometry loads the tissue and initialises the run; Run becomes enabled only
		// once that has finished.
		edt(() -> button(JRadioButton.class, "Geometry 1").doClick());
		waitFor("Run enabled", () -> runButton().isEnabled());
		Record r = controller.getRecord(1, 0);
		assertTrue(r.getGeometry().getCellCount() > 50);
		// The panel is drawing auxin once its record holds one auxin value per cell.
		waitFor("auxin drawn", () -> panel().getController().getRecord().getData(AUXIN).size() == r.getGeometry().getCellCount());
		assertEquals("auxin", panel().getView().getSpecies().getName());
		SimulationRun run = controller.getSimulationRun(1);
		assertTrue(Arrays.asList(run.getLoadedSimulationModelNames()).containsAll(Arrays.asList("at_cwd", "DIIq")));
		assertTrue(run.isSimulationInitialized());
		// Each ParameterField is named after its parameter, and this one shows the model's default
		// 0.56.
		assertEquals("0.56", find(ParameterField.class, f -> f.getName().equals("PIAAH")).getText());
	}

	@Test
	@Order(3)
	void editedParametersReachTheServerClampedToTheirRange() throws Exception {
		ParameterField piaah = find(ParameterField.class, f -> f.getName().equals("PIAAH"));
		edt(() -> {
			piaah.setText("0.7");
			// postActionEvent acts like pressing Enter, which sends the value to the server.
			piaah.postActionEvent();
		});
		// ask reads the value straight from server session 1, not from the program's own state.
		waitFor("PIAAH on the server", () -> ask("s.get_parameter('at_cwd.PIAAH')").equals("0.7"));
		waitFor("the console line", () -> console().contains("Parameter PIAAH changed to 0.7"));
		// Clicking the geometry again must keep the edited value in the field.
		edt(() -> button(JRadioButton.class, "Geometry 1").doClick());
		assertEquals("0.7", piaah.getText());
		edt(() -> {
			// The grouping comma is accepted and 5000 lies above PIAAH's range, so the server
			// receives the upper limit 10.0.
			piaah.setText("5,000");
			piaah.postActionEvent();
		});
		waitFor("the clamped value on the server", () -> ask("s.get_parameter('at_cwd.PIAAH')").equals("10.0"));
		// Reset to default puts 0.56 back both on the server and in the field.
		edt(() -> button(JButton.class, "Reset to default").doClick());
		waitFor("the default back on the server", () -> ask("s.get_parameter('at_cwd.PIAAH')").equals("0.56"));
		assertEquals("0.56", piaah.getText());
	}

	static String ask(String command) {
		return ask(1, command);
	}

	/**
	 * Checked exceptions are wrapped in IllegalStateException so ask can be used inside waitFor,
	 * which treats them as not yet.
	 */
	static String ask(int session, String command) {
		try {
			return server.ask(session, command);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	@Order(4)
	void carrierBoxesSetTheWallValuesOfTheRecord() throws Exception {
		assertEquals(0, pinWallsOn(1));
		// The box for cell group "periepi_PIN" turns PIN on for walls of that group; a second
		// click turns it off again.
		CarrierCheckBox box = find(CarrierCheckBox.class, b -> b.getCellGroup().equals("periepi_PIN"));
		edt(() -> box.doClick());
		waitFor("PIN on the inner faces of the epidermis", () -> pinWallsOn(1) > 0);
		edt(() -> box.doClick());
		waitFor("PIN off again", () -> pinWallsOn(1) == 0);
	}

	@Test
	@Order(5)
	void stepsAndStepLengthFieldsSetTheServerAndRejectBadNumbers() throws Exception {
		// The non-number "many" is refused when focus is lost, and the previous value 20 is put
		// back.
		edt(() -> view.jtfIterations.setText("many"));
		focusLost(view.jtfIterations);
		waitFor("the old value put back", () -> view.jtfIterations.getText().equals("20"));
		edt(() -> view.jtfIterations.setText("5"));
		focusLost(view.jtfIterations);
		// The server holds the step count as a float, so 5 reads back as "5.0".
		waitFor("iterations on the server", () -> ask("s.get_parameter('iterations')").equals("5.0"));
		edt(() -> view.jtfTimestep.setText("50"));
		// This focus loss is run on the event thread, unlike the others, which are called from the
		// test thread.
		edt(() -> focusLost(view.jtfTimestep));
		waitFor("timestep on the server", () -> ask("s.get_parameter('timestep')").equals("50.0"));
		// The controller's maximum iterations follow the field.
		assertEquals(5, controller.getMaxIterations(1));
	}

	@Test
	@Order(6)
	void runStepsTheServerUntilTheStepCountAndPauseStops() throws Exception {
		// Run steps up to the five-step limit; New becomes enabled once stepping has stopped.
		edt(() -> button(JButton.class, "Run").doClick());
		waitFor("five steps", () -> controller.getIteration(1) == 5 && button(JButton.class, "New").isEnabled());
		assertTrue(console().contains("Step 5 ready."));
		assertEquals("5", ask("s.get_iteration()"));
		Map<String, Double> first = controller.getRecord(1, 1).getSpeciesData(AUXIN);
		Map<String, Double> last = controller.getRecord(1, 5).getSpeciesData(AUXIN);
		// Records 1 and 5 differ in auxin, so the server's steps changed the data.
		assertNotEquals(first, last);

		// Raising the limit to 1000 turns the button to Continue.
		edt(() -> view.jtfIterations.setText("1000"));
		focusLost(view.jtfIterations);
		waitFor("Continue", () -> button(JButton.class, "Continue") != null);
		edt(() -> button(JButton.class, "Continue").doClick());
		waitFor("more steps", () -> controller.getIteration(1) > 6);
		edt(() -> button(JButton.class, "Pause").doClick());
		waitFor("paused", () -> button(JButton.class, "Run") != null);
		// Two reads 500 ms apart must match, showing stepping stopped, and below 1000, showing it
		// stopped on Pause and not at the limit.
		Thread.sleep(500);
		int paused = controller.getIteration(1);
		Thread.sleep(500);
		assertEquals(paused, controller.getIteration(1));
		assertTrue(paused < 1000);
	}

	@Test
	@Order(9)
	void visualiserReplaysShowsStepsZoomsPansAndSwitchesColoursAndSpecies() throws Exception {
		VisualiserPanel vp = panel();
		ControlBar bar = find(ControlBar.class, b -> b.isShowing());
		CellDrawingPanel cdp = vp.getView();
		int last = controller.getIteration(1);
		// Play replays the stored records from step 0 up to the last one.
		edt(() -> find(JButton.class, b -> "Play".equals(b.getActionCommand())).doClick());
		waitFor("the replay at step 0", () -> vp.getController().getRecord().getIteration() == 0);
		waitFor("the replay at the last step", () -> vp.getController().getRecord().getIteration() == last);

		// The value is set first and a drag is then dispatched on the slider; after both, the
		// panel must show step 2.
		edt(() -> bar.getSlider().setValue(2));
		mouse(bar.getSlider(), MouseEvent.MOUSE_DRAGGED, 0, 0, false);
		assertEquals(2, vp.getController().getRecord().getIteration());

		double zoom = cdp.getZoomRatio();
		// Zoom out lowers the ratio by 0.05.
		edt(() -> bar.getZoomOutButton().doClick());
		assertEquals(zoom - 0.05, cdp.getZoomRatio(), 1e-9);
		// The spinner sets the ratio directly to 1.5, and one wheel notch with rotation -1 raises
		// it by 0.05 to 1.55.
		edt(() -> find(JSpinner.class, s -> s.isShowing()).setValue(1.5));
		assertEquals(1.5, cdp.getZoomRatio(), 1e-9);
		edt(() -> cdp.dispatchEvent(new MouseWheelEvent(cdp, MouseEvent.MOUSE_WHEEL, 0, 0, 50, 50, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		assertEquals(1.55, cdp.getZoomRatio(), 1e-9);
		double tx = cdp.getFigure().getTxTy()[0];
		// A press at x 100 and a drag to x 130 pans by 30, which moves tx by 30.
		mouse(cdp, MouseEvent.MOUSE_PRESSED, 100, 100, false);
		mouse(cdp, MouseEvent.MOUSE_DRAGGED, 130, 100, false);
		assertEquals(tx + 30, cdp.getFigure().getTxTy()[0], 1e-9);

		// The colour box is the one whose item 1 is "Green"; choosing index 1 sets colour bar type
		// 1.
		edt(() -> find(JComboBox.class, c -> "Green".equals(c.getItemAt(1))).setSelectedIndex(1));
		assertEquals(1, cdp.getColourBarType());
		// The species slider is the control bar's other slider: value 1 shows DII and value 0
		// shows auxin again, each after a drag.
		JSlider species = find(JSlider.class, s -> s.getParent() == bar && s != bar.getSlider());
		edt(() -> species.setValue(1));
		mouse(species, MouseEvent.MOUSE_DRAGGED, 0, 0, false);
		assertEquals("DII", cdp.getSpecies().getName());
		edt(() -> species.setValue(0));
		mouse(species, MouseEvent.MOUSE_DRAGGED, 0, 0, false);
		assertEquals("auxin", cdp.getSpecies().getName());
	}

	@Test
	@Order(10)
	void exportWritesOnePngOrOnePerStep() throws Exception {
		// Item 0 exports the shown step and item 1 ("Export all") every step; the selection goes
		// through invokeLater because it opens a modal chooser that would block edt.
		JComboBox<?> export = find(JComboBox.class, c -> "Export all".equals(c.getItemAt(1)) && c.isShowing());
		SwingUtilities.invokeLater(() -> export.setSelectedIndex(0));
		approve(dir.resolve("one").toFile());
		// The chosen name "one" gets ".png" added.
		waitFor("one.png", () -> image(dir.resolve("one.png")));

		int shown = find(ControlBar.class, b -> b.isShowing()).getCurrentIteration();
		SwingUtilities.invokeLater(() -> export.setSelectedIndex(1));
		approve(dir.resolve("all").toFile());
		// Export all fills the chosen directory with one file per step 0 to shown, so shown + 1
		// files named like Auxin_step_0.png.
		waitFor("one PNG per step", () -> dir.resolve("all").toFile().list().length == shown + 1
				&& image(dir.resolve("all/Auxin_step_0.png")));

		SwingUtilities.invokeLater(() -> export.setSelectedIndex(0));
		// The parent directory does not exist, so writing fails and the console reports it.
		approve(dir.resolve("missing/one").toFile());
		waitFor("the failed export on the console", () -> console().contains("Export to one.png failed"));
	}

	/**
	 * True only if ImageIO can decode the file; a missing or partly written file gives false, so
	 * waitFor keeps polling.
	 */
	static boolean image(Path png) {
		try {
			return ImageIO.read(png.toFile()) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	@Order(7)
	void clickingACellShowsItsValuesAndAnEditReachesTheServer() throws Exception {
		CellDrawingPanel cdp = panel().getView();
		// cellInView gives a point inside a cell that is visible on screen.
		Point at = cellInView(panel());
		CellView cell = cdp.pointInCell(at);
		mouse(cdp, MouseEvent.MOUSE_CLICKED, at.x, at.y, false);
		JTable table = view.jtCellInfo;
		// Four rows: the id, the type, then one row per species under its display name.
		waitFor("the cell table", () -> table.getRowCount() == 4);
		assertEquals("Cell ID", table.getValueAt(0, 0));
		assertEquals(cell.getCellID(), table.getValueAt(0, 1));
		assertEquals("Cell type", table.getValueAt(1, 0));
		assertNotNull(table.getValueAt(1, 1));
		assertEquals("Auxin", table.getValueAt(2, 0));
		assertEquals("DII-VENUS", table.getValueAt(3, 0));
		SpeciesRecord auxin = panel().getController().getRecord().getData(AUXIN);
		double exact = auxin.get(cell.getCellID());
		// The table shows a rounded text, not the exact value.
		assertNotEquals(table.getValueAt(2, 1), "" + exact);
		// Writing the shown text back unchanged must leave the stored value exact.
		edt(() -> table.setValueAt(table.getValueAt(2, 1), 2, 1));
		assertEquals(exact, auxin.get(cell.getCellID()));

		// A real edit to 7.5 reaches the server, whose species data then holds "id": 7.5 for that
		// cell.
		edt(() -> table.setValueAt("7.5", 2, 1));
		waitFor("Information updated.", () -> console().contains("Information updated."));
		String data = ask("s.get_species_data('auxin')");
		assertTrue(data.contains("\"" + cell.getCellID() + "\": 7.5"), data);
	}

	/**
	 * Scans every cell and keeps the last one whose bounding-box centre is visible and also inside
	 * the cell, since the centre of an odd-shaped cell can fall outside it.
	 */
	static Point cellInView(VisualiserPanel vp) {
		CellDrawingPanel cdp = vp.getView();
		Point at = null;
		for (Cell c : vp.getController().getCells()) {
			Rectangle b = cdp.getCellViewById(c.getId()).getPolygon().getBounds();
			Point centre = new Point((int) b.getCenterX(), (int) b.getCenterY());
			if (cdp.getVisibleRect().contains(centre) && cdp.pointInCell(centre) != null)
				at = centre;
		}
		assertNotNull(at, "a cell in view");
		return at;
	}

	@Test
	@Order(12)
	void consoleClearEmptiesTheConsole() throws Exception {
		assertTrue(console().length() > 100);
		// A popup-trigger press on the console opens its menu with Clear.
		mouse(view.tpConsole, MouseEvent.MOUSE_PRESSED, 5, 5, true);
		edt(() -> button(JMenuItem.class, "Clear").doClick());
		// After clearing, the console holds only the line "Console cleared".
		assertEquals("Console cleared", console());
	}

	@Test
	@Order(13)
	void selectSpeciesShowsOnePanelPerSpeciesInColumns() throws Exception {
		Rectangle title = tabs.getBoundsAt(0);
		// A popup-trigger press on the first tab's title opens the tab menu.
		mouse(tabs, MouseEvent.MOUSE_PRESSED, title.x + 5, title.y + 5, true);
		// invokeLater is used because the item opens a modal dialog that would block edt.
		SwingUtilities.invokeLater(() -> button(JMenuItem.class, "Select species").doClick());
		waitFor("the species dialog", () -> find(SpeciesSelectionDialog.class, d -> true) != null);
		SpeciesSelectionDialog dialog = find(SpeciesSelectionDialog.class, d -> true);
		edt(() -> {
			// Rows 0 to 2 choose three species, and the spinner lays them out in two columns.
			findIn(dialog, JTable.class, t -> true).setRowSelectionInterval(0, 2);
			findIn(dialog, JSpinner.class, s -> true).setValue(2);
			button(JButton.class, "OK").doClick();
		});
		VisualiserTab tab = (VisualiserTab) tabs.getSelectedComponent();
		waitFor("three panels", () -> findAll(VisualiserPanel.class, p -> p.isShowing()).size() == 3);
		assertEquals(2, tab.getFigure().getNoColumns());

		List<VisualiserPanel> panels = findAll(VisualiserPanel.class, p -> p.isShowing());
		Point at = cellInView(panels.get(0));
		// The same cell id is looked up in the second panel; selecting it in the first panel must
		// select it there too, and a click at (2,2) must clear the selection.
		CellView inSecond = panels.get(1).getView().getCellViewById(panels.get(0).getView().pointInCell(at).getCellID());
		mouse(panels.get(0).getView(), MouseEvent.MOUSE_CLICKED, at.x, at.y, false);
		assertTrue(inSecond.isSelected());
		mouse(panels.get(0).getView(), MouseEvent.MOUSE_CLICKED, 2, 2, false);
		assertFalse(inSecond.isSelected());

		edt(() -> {
			// Closing panel 1 and setting the same figure again rebuilds the panels, and the three
			// showing panels must still carry three different indexes.
			tab.closeVisualiserPanel(1);
			tab.setFigure(tab.getFigure());
		});
		assertEquals(3, findAll(VisualiserPanel.class, p -> p.isShowing()).stream().map(VisualiserPanel::getIndex).distinct().count());

		Figure shown = tab.getFigure();
		mouse(tabs, MouseEvent.MOUSE_PRESSED, title.x + 5, title.y + 5, true);
		SwingUtilities.invokeLater(() -> button(JMenuItem.class, "Select species").doClick());
		waitFor("the species dialog again", () -> find(SpeciesSelectionDialog.class, d -> true) != null);
		SpeciesSelectionDialog again = find(SpeciesSelectionDialog.class, d -> true);
		// Closing the dialog with the window's close event must leave the figure as it was.
		edt(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
		waitFor("the dialog closed", () -> find(SpeciesSelectionDialog.class, d -> true) == null);
		// The empty task runs only after the events already queued, so the check below sees the
		// result of the close.
		edt(() -> {});
		assertSame(shown, tab.getFigure());
	}

	/**
	 * Searches the given container even outside the showing windows; with no match, found.get(0)
	 * throws.
	 */
	static <T> T findIn(Container root, Class<T> type, Predicate<T> p) {
		List<T> found = new ArrayList<T>();
		collect(root, type, p, found);
		return found.get(0);
	}

	@Test
	@Order(14)
	void aSavedRunLoadsIntoAnotherTab() throws Exception {
		File file = dir.resolve("run.sr").toFile();
		SwingUtilities.invokeLater(() -> view.jmiSaveSim.doClick());
		// Saving into a directory that does not exist fails with an error line and no "saved to"
		// line.
		approve(dir.resolve("missing/run.sr").toFile());
		waitFor("the failed save", () -> console().contains("Error saving simulation."));
		assertFalse(console().contains("saved to: run.sr"));
		SwingUtilities.invokeLater(() -> view.jmiSaveSim.doClick());
		approve(file);
		waitFor("the saved run", () -> console().contains("saved to: run.sr"));
		int records = controller.getRecordCount(1);

		// Tab 1 is the "+" tab; its button replaces it with Simulation 2, selected, making three
		// tabs: two runs and a new "+".
		edt(() -> tabButton(1).doClick());
		waitFor("Simulation 2", () -> tabs.getTabCount() == 3 && selectedSimID() == 2);
		edt(() -> view.jmiLoadSim.doClick());
		approve(file);
		// Loading into run 2 brings the same number of records and the figure with the three
		// species chosen in test 13.
		waitFor("the loaded run and figure", () -> controller.getRecordCount(2) == records
				&& ((VisualiserTab) tabs.getSelectedComponent()).getFigure().getSelectedSpeciesCount() == 3);
		assertEquals(controller.getMaxIterations(1), controller.getMaxIterations(2));
		// The loaded records now belong to a store with simID 2.
		assertEquals(2, controller.getRecord(2).getStore().getSimID());
		// The iterations field takes 1000 from the saved configuration, the value set in test 6.
		assertEquals("1000", view.jtfIterations.getText());
		waitFor("the load line on the console", () -> console().contains("Load simulation from: run.sr."));

		File foreign = dir.resolve("foreign.sr").toFile();
		// The file holds a serialized File, not a SimulationRecord, so loading it reports an
		// error.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign))) {
			out.writeObject(file);
		}
		edt(() -> view.jmiLoadSim.doClick());
		approve(foreign);
		waitFor("the refused file", () -> console().contains("Error loading simulation."));
	}

	@Test
	@Order(15)
	void tabsKeepTheirOwnSettingsAndTheLastTabStays() throws Exception {
		edt(() -> tabs.setSelectedIndex(0));
		Rectangle title = tabs.getBoundsAt(0);
		// Back on run 1, the console shows that tab's own text: it still starts with the line from
		// test 12 and has no load line from run 2.
		mouse(tabs, MouseEvent.MOUSE_PRESSED, title.x + 5, title.y + 5, false);
		assertEquals(1, selectedSimID());
		assertTrue(console().startsWith("Console cleared"));
		assertFalse(console().contains("Load simulation"));

		edt(() -> tabs.setSelectedIndex(1));
		Rectangle second = tabs.getBoundsAt(1);
		mouse(tabs, MouseEvent.MOUSE_PRESSED, second.x + 5, second.y + 5, true);
		// Close in the second tab's menu removes the tab and its simID from the controller.
		edt(() -> button(JMenuItem.class, "Close").doClick());
		waitFor("Simulation 2 closed", () -> tabs.getTabCount() == 2 && !controller.hasSimID(2));
		assertEquals(1, selectedSimID());
		// With one run tab and the "+" tab left, the close button does nothing, since
		// ButtonTabComponent only closes when there are more than two tabs.
		edt(() -> tabButton(0).doClick());
		Thread.sleep(500);
		assertEquals(2, tabs.getTabCount());
	}

	@Test
	@Order(16)
	void newSimulationResetsTheRunAndTheServer() throws Exception {
		// New empties run 1's records and sets the server back to iteration 0.
		edt(() -> button(JButton.class, "New").doClick());
		waitFor("the run reset", () -> controller.getRecordCount(1) == 0 && !button(JButton.class, "New").isEnabled());
		assertEquals("0", ask("s.get_iteration()"));
		// Geometry 2 is enabled after the reset, and choosing it makes one record again.
		JRadioButton geometry2 = findAll(JRadioButton.class, b -> b.getText().equals("Geometry 2")).get(0);
		assertTrue(geometry2.isEnabled());
		edt(() -> geometry2.doClick());
		waitFor("Run enabled again", () -> runButton().isEnabled() && controller.getRecordCount(1) == 1);
	}

	@Test
	@Order(18)
	void defaultSettingsPanelDrivesASimulation() throws Exception {
		// Reads AbstractController's field "model" by reflection to register a
		// DefaultSettingsPanel as a property listener, since that panel is not part of the frame.
		Field f = AbstractController.class.getDeclaredField("model");
		f.setAccessible(true);
		DefaultSettingsPanel settings = new DefaultSettingsPanel(view, view);
		((AbstractModel) f.get(controller)).addPropertyChangeListener(settings::modelPropertyChange);

		// The last tab is the "+" tab, so its button opens a new run and selects it.
		edt(() -> tabButton(tabs.getTabCount() - 1).doClick());
		int simID = selectedSimID();
		JComboBox<?> tissues = findIn(settings, JComboBox.class, c -> true);
		// The server offers ten tissues; choosing index 3 loads one and gives the run one record.
		waitFor("the tissue list", () -> tissues.getItemCount() == 10);
		edt(() -> tissues.setSelectedIndex(3));
		waitFor("the tissue on the server", () -> controller.getRecordCount(simID) == 1);

		@SuppressWarnings("unchecked")
		JList<Object> models = findIn(settings, JList.class, l -> true);
		waitFor("the model list", () -> models.getModel().getSize() == 2);
		// index is a copy of i because the lambda needs an effectively final variable.
		for (int i = 0; i < 2; i++) {
			int index = i;
			edt(() -> {
				models.setSelectedIndex(index);
				findIn(settings, JButton.class, b -> "Add Model".equals(b.getText())).doClick();
			});
		}
		waitFor("models loaded", () -> controller.getSimulationRun(simID).getLoadedSimulationModelNames().length == 2);
		assertTrue(ask(simID, "s.get_loaded_species_names()").contains("auxin"));

		JTable parameters = findIn(settings, JTable.class, t -> true);
		// The row of DIIq depends on the order of the model list, so it is found by name.
		int diiq = ((SimulationModel) models.getModel().getElementAt(0)).getName().equals("DIIq") ? 0 : 1;
		edt(() -> {
			// Selecting at_cwd makes the table show its parameters, and beta is set to 0.002 in
			// whichever row holds it.
			models.setSelectedValue(controller.getSimulationRun(simID).getAvailableSimulationModel("at_cwd"), false);
			for (int row = 0; row < parameters.getRowCount(); row++)
				if (parameters.getValueAt(row, 0).equals("beta"))
					parameters.setValueAt("0.002", row, 1);
			// Row diiq of at_cwd's table is written with its own value; the assertion below checks
			// that this parameter name did not end up among DIIq's parameters.
			parameters.setValueAt(parameters.getValueAt(diiq, 1), diiq, 1);
		});
		waitFor("beta on the server", () -> ask(simID, "s.get_parameter('at_cwd.beta')").equals("0.002"));
		SimulationModel diiqModel = (SimulationModel) models.getModel().getElementAt(diiq);
		assertFalse(diiqModel.getParameters().containsKey(parameters.getValueAt(diiq, 0)));

		// Initialise completes the run's setup; Run then becomes enabled and beta keeps the edited
		// 0.002.
		edt(() -> findIn(settings, JButton.class, b -> "Initialise".equals(b.getText())).doClick());
		waitFor("initialised", () -> controller.getSimulationRun(simID).isSimulationInitialized() && runButton().isEnabled());
		Parameter beta = controller.getLoadedParameter(simID, "at_cwd", "beta");
		assertEquals("0.002", beta.getValue());
	}
}
