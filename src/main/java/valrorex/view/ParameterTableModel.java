/*
 * Table model listing a simulation model's parameters as name/value rows. Values become editable
 * only after setSimInitialised(true), and each edit is stored in its Parameter and reported to
 * every listener together with the model name.
 */
package valrorex.view;

import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import valrorex.model.Parameter;
import valrorex.model.objects.SimulationModel;
import valrorex.view.settingspanel.DefaultSettingsPanelActionListener;

public class ParameterTableModel extends AbstractTableModel {

	String[] columnNames = {"Parameter", "Value"};
	ArrayList<Parameter> data;
	String modelName = "";
	LinkedList<DefaultSettingsPanelActionListener> listeners;

	public ParameterTableModel(LinkedList<DefaultSettingsPanelActionListener> listeners) {
		data = new ArrayList<Parameter>();
		this.listeners = listeners;
	}

	public void setModelParameters(SimulationModel sm) {
		modelName = sm.getName();
		// Appends rather than replaces, so clear must run first, or rows from the previous model
		// remain.
		data.addAll(sm.getParameters().values());
		fireTableDataChanged();
	}


	public int getRowCount() {
		return data.size();
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getValueAt(int rowIndex, int columnIndex) {
		Parameter p = data.get(rowIndex);
		if (columnIndex == 0)
			return p.getName();
		else
			return p.getValue();
	}

	private boolean isInitialised = false;

	public boolean isSimInitialised() {
		return isInitialised;
	}

	public void setSimInitialised(boolean init) {
		this.isInitialised = init;
	}

	@Override
	public boolean isCellEditable(int row, int col){
		if (col == 1 && isInitialised) 
			return true;
		return false;
	}

	@Override	
	public void setValueAt(Object value, int row, int col){
		Parameter p = null;
		// An index past the end appends a new Parameter with null name and value, and only the
		// edited column is then filled in.
		if (row < data.size()) {
			p = data.get(row);
		} else {
			p = new Parameter(null, null);
			data.add(p);
		}
		if (col == 0)
			p.setName(value.toString());
		else
			p.setValue(value.toString());
		fireTableCellUpdated(row, col);
		// The constructor keeps the caller's list itself, so listeners added to that list later
		// are notified as well.
		for (DefaultSettingsPanelActionListener l : listeners) {
			l.fireParameterChanged(modelName, p);
		}
	}

	public void clear() {
		data.clear();
		fireTableDataChanged();
	}
}
