/*
 * List model that keeps SimulationModel elements in its own ArrayList and overrides the size and
 * element methods, so a JList reads that list instead of the inherited storage.
 */
package valrorex.view;

import java.util.ArrayList;

import javax.swing.DefaultListModel;

import valrorex.model.objects.SimulationModel;

public class SimulationModelList extends DefaultListModel{

	public ArrayList<SimulationModel> data;
	
	public SimulationModelList() {
		super();
		data = new ArrayList<SimulationModel>();
	}
	
	public int size() {
		return data.size();
	}

	public int getSize() {
		return data.size();
	}

	public boolean isEmpty() {
		if (data.size() == 0)
			return true;
		else 
			return false;
	}
	

	public SimulationModel getElementAt(int index) {
		return data.get(index);
	}
	
	public void setElementAt(Object element, int index) {
		data.set(index, (SimulationModel)element);
		this.fireContentsChanged(this, index, index);
	}
	
	/**
	 * An index inside the list replaces that element, and an index equal to size appends. A larger
	 * index only prints an error, and no list event is fired in any case.
	 */
	public void add(int index, Object element)  {
		if (index < data.size())
			data.set(index, (SimulationModel)element); // update
		else if (index == data.size())
			data.add((SimulationModel)element); // insert
		else
			System.err.println("SimulationModelList: can't add element at index " + index);
	}
}
