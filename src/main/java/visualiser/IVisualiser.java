/*
 * Contract for a tabbed visualiser with one tab per simulation. Data updates address a tab by its
 * simID; selection and removal address it by its tab index. It relays view-panel events to
 * registered listeners and reports tab changes to VisualiserActionListener objects. It also
 * exposes the data provider and simulation control that the tabs use.
 */
package visualiser;

import javax.swing.JComponent;

import valrorex.controller.ITabSimulationControl;
import valrorex.model.ITabHistDataProvider;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.view.IConsoleOutput;

import visualiser.viewpanel.controller.ViewPanelActionListener;
import visualiser.viewpanel.view.tabs.VisualiserTab;

/**
 * Interface of the visualiser
 * @uml.dependency   supplier="valrorex.model.ITabHistDataProvider"
 * @uml.dependency   supplier="valrorex.controller.ITabSimulationControl"
 */
public interface IVisualiser extends ViewPanelActionListener {
	 
     public void addViewPanelActionListener(ViewPanelActionListener l);
     
     public void removeViewPanelActionListener(ViewPanelActionListener l);
     
     public void addVisualiserActionListener(VisualiserActionListener l);
     
     public void removeVisualiserActionListener(VisualiserActionListener l);

     /**
      * Getter for the root visual component
      * @return the component that represents the root of the visualiser's visual component hierarchy.
      */
     public JComponent getRenderPanel();  

     public void setConsoleOutput(IConsoleOutput cOut);
     
     public IConsoleOutput getConsoleOutput();
     
     public Figure getFigure(int simID);
     
     public void setRecord(int simID, Record r, boolean iterationChanged);
     
     public void setFigure(int simID, Figure f);
     
     public void setLoadedSpecies(int simID, Species[] s);
     
     public void setMaxIterations(int simID, int maxIterations);
     
     public ITabHistDataProvider getTabHistDataProvider();
     
     public ITabSimulationControl getTabSimulationControl();
     
     /**
      * In Visualiser the rendered iteration changes only when the tab's current record is still at
      * this iteration, while setRenderedIteration changes it unconditionally.
      */
     public void fireRecordUpdated(int simID, int iteration);
     
     public void setRenderedIteration(int simID, int iteration);
     
     public void addVisualiserTab(Figure f);
     
     public void setSelectedTabIndex(int newIndex);
     
     public int getSelectedTabIndex();
     
     /**
      * The tab index is a position in the tab bar that shifts when tabs close, while the simID is
      * given at creation and stays with its tab.
      */
     public int getSelectedSimID();
     
     public void removeTabByIndex(int index);
     
     public void resetTab(int simID);
     
     public void resetSelectedTab();
     
     public VisualiserTab getActiveVisualiserTab();

}
