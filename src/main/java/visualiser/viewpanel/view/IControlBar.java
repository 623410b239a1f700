package visualiser.viewpanel.view;

import valrorex.model.objects.Species;

/**
 * Operations callers use to push model state into the toolbar: enabled state, iteration range,
 * current step and the species list.
 */
public interface IControlBar
{

	/**
	 * Enable or disable all controls.
	 * 
	 * @param enable
	 */
	void setButtonsEnabled(boolean enable);
	/**
	 * Set model's max iterations
	 * @param maxIterations
	 */
	void setMaxIterations(int maxIterations);
	
	/**
	 * Set Iteration
	 * @param iteration
	 */
	void setIteration(int iteration);

	/**Set species to View
	 * @param species
	 */
	void setSpecies(Species[] species);
	
	/** Set Species to View and the current selected to species[selectedIndex].
	 *  
	 * @param species 
	 * @param selectedIndex index of the selected species in the species array.
	 */
	void setSpecies(Species[] species, int selectedIndex);


}
