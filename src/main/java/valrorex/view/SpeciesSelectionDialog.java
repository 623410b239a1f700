/*
 * Modal dialog where the user picks species from a one-column table and a column count from 1 to
 * 5. The static showDialog methods build a new dialog, block until it is hidden, and return the
 * species array it was given. The choices are then read through the static getters, so each use
 * overwrites the results of the previous one. OK stores the selected row indices, the column count
 * and new range arrays and sets buttonAction to OK; any other button sets CANCEL; both hide the
 * dialog.
 */
package valrorex.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;

import valrorex.model.objects.Species;

public class SpeciesSelectionDialog extends JDialog 
implements ActionListener{


	/**
	 * actionPerformed hides the dialog through this field.
	 */
	private static SpeciesSelectionDialog dialog;
	private static Species[] species;
	/**
	 * Indices into the species array, since the table rows are built in that array's order.
	 */
	private static int selectedRows[];
	/**
	 * OK replaces these with arrays of one zero per table row; the constructor keeps the previous
	 * arrays unless ranges are passed in.
	 */
	private static double[] minRanges;
	private static double[] maxRanges;
	/**
	 * Read from the spinner on OK only, so it keeps its last value after Cancel.
	 */
	private static int noColumns = 0;
	
	private static HashMap<Species, Point2D.Double> speciesValues = new HashMap<Species, Point2D.Double>(); 
	
	private JTable table;
	private JSpinner spinner;


	public static final int OK = 0;
	public static final int CANCEL = 1;
	private static int buttonAction = CANCEL;

	public static Species[] showDialog(Component frameComp, Component
			locationComp) 
	{	
		Frame frame = JOptionPane.getFrameForComponent(frameComp);
		dialog = new SpeciesSelectionDialog(frame, locationComp, "Species", "Select species to visualise", new Species[0], null, null);
		dialog.setVisible(true);	
		return species;
	}


	public static Species[] showDialog(Component frameComp, Component
			locationComp, String labelText, String title, Species[] possibleValues) 
	{
		Frame frame = JOptionPane.getFrameForComponent(frameComp);
		// Sorts the caller's array in place by the natural order of Species, so afterwards table
		// row i shows possibleValues[i].
		Arrays.sort(possibleValues);
		dialog = new SpeciesSelectionDialog(frame, locationComp, labelText, title, possibleValues, null, null);
		// Blocks until actionPerformed, or closing the window, hides the modal dialog.
		dialog.setVisible(true);	
		
		return species;
	}

	public static int[] getSelectedRows() {
		return selectedRows;
	}

	public static Species[] getSpecies() {
		return species;
	}

	public static double[] getMinRanges() {
		return minRanges;
	}

	public static double[] getMaxRanges() {
		return maxRanges;
	}

	public static int getButtonAction() {
		return buttonAction;
	}
	
	public static int getNoColumns() {
		return noColumns;
	}

	private SpeciesSelectionDialog(Frame frame, 
			Component locationComp,      
			String labelText,
			String title,
			Species[] data, double[] minRanges, double[] maxRanges) {
		super(frame, title, true);
		this.species = data;
		// Closing the window counts as Cancel, whatever an earlier use ended with.
		buttonAction = CANCEL;
		if (minRanges != null)
			this.minRanges = minRanges;
		if (maxRanges != null)
			this.maxRanges = maxRanges;

		
		//Create and initialize the buttons.
		JButton setButton = new JButton("OK");
		// OK is recognised by this command; any other command, including the Cancel button's,
		// counts as Cancel.
		setButton.setActionCommand("Set");
		setButton.addActionListener(this);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);

		//main part of the dialog
		getRootPane().setDefaultButton(setButton);

		String[] columnNames = {"Species"};                     	

		// The table shows public names only, and a selection maps back to a species purely by row
		// index.
		Object[][] tableData = new Object[data.length][1];
		for (int i = 0; i < data.length; i++){
			tableData[i][0] =  data[i].getPublicName();	
		}	
		
		table = new JTable(tableData, columnNames);
		JScrollPane scrollPane = new JScrollPane(table);
		table.setFillsViewportHeight(true);
		scrollPane.setPreferredSize(new Dimension(300, 80));

		SpinnerModel spinnerModel =
			new SpinnerNumberModel(1, //initial value
					1, //min
					5, //max
					1);                //step
		spinner = new JSpinner(spinnerModel);
		
		JPanel listPane = new JPanel();
		listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));

		JLabel label = new JLabel(labelText);
		label.setLabelFor(table);
		listPane.add(label);
		listPane.add(Box.createRigidArea(new Dimension(0,5)));
		listPane.add(scrollPane);
		listPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		//Lay out the buttons from left to right.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonPane.add(Box.createHorizontalGlue());
		JLabel colLabel = new JLabel("Column NO.");
		colLabel.setToolTipText("Please specify the number of columns to be displayed");
		buttonPane.add(colLabel);
		buttonPane.add(spinner);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(setButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		buttonPane.add(cancelButton);
		//Put everything together, using the content pane's BorderLayout.
		Container contentPane = getContentPane();
		contentPane.add(listPane, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.PAGE_END);
		pack();
		setLocationRelativeTo(locationComp);
	}


	public void actionPerformed(ActionEvent e) {
		if ("Set".equals(e.getActionCommand())) {
			selectedRows = table.getSelectedRows();
			
			int rowCount = table.getRowCount();
			minRanges = new double[rowCount];
			maxRanges = new double[rowCount];
			
			for (int i = 0; i < rowCount; i++) {
				// Parses the editor's current text, which can differ from the spinner's committed
				// value. It is read only when the table has at least one row.
				noColumns = Integer.parseInt(getTextField(spinner).getText());
			}
			buttonAction = OK;
		} else {
            buttonAction = CANCEL;
        }
		// Hiding the modal dialog returns control to the showDialog call that opened it.
		dialog.setVisible(false);	
	}


	/**
	 * Returns the text field only for a DefaultEditor; any other editor prints a message and
	 * yields null.
	 */
	public JFormattedTextField getTextField(JSpinner spinner) {
	    JComponent editor = spinner.getEditor();
	    if (editor instanceof JSpinner.DefaultEditor) {
	        return ((JSpinner.DefaultEditor)editor).getTextField();
	    } else {
	        System.err.println("Unexpected editor type: "
	                           + spinner.getEditor().getClass()
	                           + " isn't a descendant of DefaultEditor");
	        return null;
	    }
	}
	
}
