package valrorex.controller;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;

import valrorex.model.AbstractModel;
import valrorex.model.ITabHistDataProvider;
import valrorex.model.TabPropertyChangeEvent;
import valrorex.model.recordstore.RecordStoreActionListener;
import valrorex.view.AbstractViewFrame;
import valrorex.view.IConsoleOutput;
import valrorex.view.SystemOutputAdapter;

/**
 * Abstract controller class.
 */

public abstract class AbstractController implements PropertyChangeListener, ITabSimulationControl, ITabHistDataProvider, RecordStoreActionListener  {
    /**
     * Each view here receives every model property change and is also registered as a job listener
     * on rbql.
     */
    private ArrayList<AbstractViewFrame> registeredViews;

    protected AbstractModel model;
    /** object to write controller messages to */
    protected IConsoleOutput consO = new SystemOutputAdapter();
    /** RBQL instance to keep track of execution progress */
    protected RunnableBlockingQueueList rbql;

    public AbstractController() {
	registeredViews = new ArrayList<AbstractViewFrame>();
    }

    /**
     * Sets the model.
     * 
     * @param model
     *            add the specified model as an observer
     */
    public void setModel(AbstractModel model) {
	this.model = model;
	// Only the model given last is unsubscribed by unsetModel, so call unsetModel before switching
	// to another model.
	model.addPropertyChangeListener(this);
    }

    /**
     * Unsets the model.
     */
    public void unsetModel() {
	// setModel must have been called first; with no model this throws NullPointerException.
	this.model.removePropertyChangeListener(this);
    }

    /**
     * Adds the specified view.
     * 
     * @param view
     *            add the specified view
     */
    public void addView(AbstractViewFrame view) {
	registeredViews.add(view);
	// rbql must be assigned before any view is added, otherwise this throws NullPointerException
	// after the view is already in registeredViews.
	rbql.addListener(view);
    }

    /**
     * Sets the console output object to write controller messages to.
     * 
     * @param ico
     *            IConsoleOutput: the ConsoleOutput object
     */
    public void setConsoleOutput(IConsoleOutput ico) {
	this.consO = ico;
    }

    /**
     * Removes the specified view.
     * 
     * @param view
     *            remove the specified view
     */
    public void removeView(AbstractViewFrame view) {
	registeredViews.remove(view);
	rbql.removeListener(view);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent )
     */
    public void propertyChange(PropertyChangeEvent evt) {
	// Every event the model fires must be a TabPropertyChangeEvent, otherwise the cast throws
	// ClassCastException. Views are notified in the order they were added.
	for (AbstractViewFrame view : registeredViews)
	    view.modelPropertyChange((TabPropertyChangeEvent) evt);
    }

    /**
     * Sets a property from the model
     * 
     * @param propertyName
     *            property to be set
     * @param simID
     *            ID of the simulation
     * @param newValue
     *            the new value (-type has to match property type)
     * 
     */
    protected void setModelProperty(String propertyName, int simID, Object newValue) {
	Method m;
	try {
	    // The setter is matched on the exact runtime class of newValue. For example, "Timestep"
	    // with a Double finds only setTimestep(int, Double), not setTimestep(int, double). A null
	    // newValue throws here and ends up in the catch.
	    m = model.getClass().getMethod("set" + propertyName, int.class, newValue.getClass());
	    m.invoke(model, simID, newValue);
	} catch (Exception ex) {
	    // Failures are only printed, so the caller cannot tell that the property stayed unchanged.
	    ex.printStackTrace();
	}
    }

    /**
     * Creates a new simulation run.
     * 
     * @param simID
     *            ID of the new simulation
     */
    abstract public void createSimulationRun(int simID);

    /**
     * Removes a simulation run.
     * 
     * @param simID
     *            ID of the simulation to be deleted
     */
    abstract public void removeSimulationRun(int simID);

    /**
     * Removes all simulation runs.
     */
    abstract public void removeAllSimulationRuns();

    /**
     * get total number of simulation runs.
     * @return total number of simulation runs
     */
    abstract public int getSimulationRunCount();

    /**
     * Creates a new simulation model.
     * 
     * @param simID
     *            ID of the simulation
     */
    abstract public void newSimulation(int simID);

    /**
     * Sets the current iteration.
     * 
     * @param simID
     *            ID of the simulation
     * @param iteration
     *            the iteration
     */
    abstract public void setIteration(int simID, int iteration);

    /**
     * Resets simulation to initial conditions.
     * 
     * @param simID
     *            ID of the simulation
     */
    abstract public void resetSimulation(int simID);
}
