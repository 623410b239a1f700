/*
 * Two-column table model for one cell of a record. Row 0 holds the cell id, row 1 its group name,
 * and each later row a cell-type species with that cell's value. setCell rebuilds all rows.
 * setValueAt takes single edits, which reach the record at once only while updating mode is on.
 * updateRecord instead copies every species row back in one pass, and clear drops the record, cell
 * and rows.
 */
package valrorex.view;

import java.io.Serializable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import valrorex.model.objects.Cell;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.model.recordstore.SpeciesRecord;

public class CellInformationTableModel extends AbstractTableModel implements Serializable{

	Record record;
	Cell cell;
	Vector<Object[]> tableData;
	/**
	 * When true, a cell edit is written to the record at once and Double values are shown with two
	 * decimals.
	 */
	private boolean updatingRecord;
	
	public CellInformationTableModel() {	
		tableData = new Vector<Object[]>();
	}

	public void clear() {
		record = null;
		cell = null;
		tableData.clear();
		fireTableDataChanged();		
	}

	public void updateRecord() {
		if (record != null) {
			// Starts at 2 to skip the id and type rows, and does nothing without a record. Parsing
			// row[1] through toString accepts either a Double or text held in the row.
			for (int i = 2; i < tableData.size(); i++) {
				Object [] row = tableData.get(i);
				Species species = (Species)row[0];
				Double v = Double.parseDouble(row[1].toString());
				record.getData(species).put(cell.getId(), v);
			}	
		}
	}
	
	@Override
	public boolean isCellEditable(int row, int col){
		// Only the value column of species rows can be edited; the id and type rows stay fixed.
		if (col == 1 && row > 1) 
			return true;
		return false;
		
	}
	
	public void setValueAt(Object value, int row, int col) {
		if (row < getRowCount() && col < getColumnCount() && col == 1) {
			// Text that is not a number throws NumberFormatException out of this method.
			double newV = Double.parseDouble(String.valueOf(value));
			Double oldV = (Double)tableData.get(row)[col];
			// The record is written only when the value changed and only in updating mode. Text
			// equal to the shown two-decimal value is no change.
			if ((oldV == null || newV != oldV) && !String.valueOf(value).equals(getValueAt(row, col))) {
				tableData.get(row)[col] = newV;
				fireTableCellUpdated(row, col);
				if (isUpdatingRecord()) {
					SpeciesRecord sr = record.getData((Species)tableData.get(row)[0]);
					sr.put(cell.getId(), newV);
				}
			}
		}
	}	
	
	public Cell getCell() {
		return cell;
	}

	public void setCell(Record record, Cell cell) {
		this.record = record;
		this.cell = cell;
		tableData.clear();
		if (record != null && cell != null) {
			Object[] rowData = new Object[2];
			rowData[0] = "Cell ID";
			rowData[1] = cell.getId();
			tableData.add(rowData);
			
			rowData = new Object[2];
			rowData[0] = "Cell type";
			rowData[1] = record.getGeometry().getCellGroupNameById(cell.getGroup());
			tableData.add(rowData);
			
			for (Species s : record.getSpecies()) {
				try {
					rowData = new Object[2];
					// Only cell-type species with data in the record get a row. An exception for
					// one species is printed, and the remaining species still load.
					if (s.getType() == Species.Type.CELL) {
						SpeciesRecord sr = record.getData(s);
						if (sr != null) {
							rowData[0] = s;
							rowData[1] = sr.get(cell.getId());	
							tableData.add(rowData);	
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}	
			fireTableDataChanged();
		} else {
			fireTableDataChanged();
		}
 
	}

	public int getColumnCount() {
		return 2;
	}

	@Override
	public int getRowCount() {
		return tableData.size();
	}

	public Object getValueAt(int row, int col) {
		// In updating mode a stored 3.14159 displays as "3.14", while tableData keeps the full
		// Double.
		if (tableData.get(row)[col] instanceof Double && isUpdatingRecord()) {
			return String.format("%.2f", tableData.get(row)[col]);	
		}
		if (tableData.get(row)[col] instanceof Species) {
			return ((Species) tableData.get(row)[col]).getPublicName();
		}
		return tableData.get(row)[col];
	}

	public boolean isUpdatingRecord() {
		return updatingRecord;
	}

	public void setUpdatingRecord(boolean updatingRecord) {
		this.updatingRecord = updatingRecord;
	}

}
