package valrorex.model;

import java.beans.PropertyChangeEvent;

/**
 * The only difference between usual PropertyChangeEvent and
 * TabPropertyChangeEvent is that TabPropertyChangeEvent can contain
 * simID, so listeners can tell which simulation run (tab) a property change
 * belongs to.
 */
public class TabPropertyChangeEvent extends PropertyChangeEvent {
	int simID = 0;
	/**
	 * Listeners cast the received event to this type to read the simID. All other fields are the
	 * standard PropertyChangeEvent ones.
	 */
	public TabPropertyChangeEvent(int simID,Object source, String propertyName, Object oldValue, Object newValue){
		super(source, propertyName, oldValue, newValue);
		this.simID = simID;
	}
	
	public int getSimID(){
		return simID;
	}

}
