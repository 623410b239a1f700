/*
 * Opens a standalone window showing a CellDrawingPanel inside a scroll pane, wired to a new
 * VRootModel through a CDPController, and exits the program when it is closed.
 */
package visualiser.viewpanel.view;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import valrorex.model.AbstractModel;
import valrorex.model.VRootModel;
import valrorex.model.objects.Species;

import visualiser.Figure;
import visualiser.viewpanel.controller.CDPController;

public class FrameDemo extends JFrame
{
	CellDrawingPanel drawingPanel;
	JScrollPane spane;

	public FrameDemo()
	{
		super();
		this.setTitle("Frame Demo");
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		AbstractModel model = new VRootModel();

		Figure f = new Figure(
						new Species("DII", "DII-VENUS", Species.Type.CELL),
						0.0, 100.0);

		drawingPanel = new CellDrawingPanel(0, f, 0);
		// The controller is created with the panel and then handed back to it, so each holds a
		// reference to the other.
		CDPController controller = new CDPController(null, model, drawingPanel);

		drawingPanel.setController(controller);
		// A preferred height of 700 exceeds the 600-pixel window, so the scroll pane can scroll
		// vertically.
		drawingPanel.setPreferredSize(new Dimension(1000, 700));
		spane = new JScrollPane(drawingPanel);

		this.getContentPane().add(spane, BorderLayout.CENTER);
		this.setSize(1000, 600);
		this.setVisible(true);

	}

	public static void main(String[] args)
	{
		new FrameDemo();
	}
}
