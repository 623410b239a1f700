package valrorex;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import valrorex.controller.VRootController;
import valrorex.model.VRootModel;
import valrorex.view.DisplayViewFrame;

import visualiser.Visualiser;

/**
 * Starts vRoot: joins model, controller, visualiser and view in one window and opens the first
 * simulation tab. The optional argument is the simulation server's base URL.
 */
public class VRoot {

	public static void main(String[] args) {
		VRootModel model = new VRootModel();
		VRootController controller = new VRootController();
		controller.setModel(model);
		if (args.length > 0) {
			controller.setServerName(args[0]);
		}
		Visualiser visualiser = new Visualiser(controller, controller);
		DisplayViewFrame view = new DisplayViewFrame(controller, visualiser);
		controller.addView(view);
		controller.setConsoleOutput(view);
		visualiser.setConsoleOutput(view);
		visualiser.addVisualiserActionListener(view);
		visualiser.addViewPanelActionListener(view);

		JFrame frame = new JFrame("vRoot");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JMenuBar menuBar = new JMenuBar();
		for (JMenu menu : view.getMenus()) {
			menuBar.add(menu);
		}
		frame.setJMenuBar(menuBar);
		frame.getContentPane().add(view);
		frame.pack();
		frame.setVisible(true);
		visualiser.addVisualiserTab(null);
	}
}
