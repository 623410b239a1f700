/*
 * Manages a tabbed pane of simulation tabs inside a root panel and keeps a map from simulation ID
 * to tab, so calls addressed by simID reach the right VisualiserTab. addVisualiserTab gives each
 * tab the next ID from a static counter and appends a disabled placeholder tab carrying a "Create
 * new tab" button. Adding, removing and selecting tabs are announced to VisualiserActionListener
 * objects. A popup menu on the tab bar lets the user close the active tab or choose species for
 * it, which become a new Figure. Cell events are forwarded to ViewPanelActionListener objects.
 */
package visualiser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import valrorex.controller.ITabSimulationControl;
import valrorex.model.ITabHistDataProvider;
import valrorex.model.objects.Cell;
import valrorex.model.objects.Species;
import valrorex.model.recordstore.Record;
import valrorex.view.IConsoleOutput;
import valrorex.view.SpeciesSelectionDialog;

import visualiser.viewpanel.controller.ViewPanelActionListener;
import visualiser.viewpanel.model.AbstractModel;
import visualiser.viewpanel.view.tabs.ButtonTabComponent;
import visualiser.viewpanel.view.tabs.MyTabbedPane;
import visualiser.viewpanel.view.tabs.VisualiserTab;

public class Visualiser implements IVisualiser
{
	AbstractModel                        model;
	private MyTabbedPane                          tabbedPane = new MyTabbedPane();
	/**
	 * Keyed by simID; every method taking a simID looks its tab up here and needs the key to
	 * exist, since an absent key yields null.
	 */
	private Map<Integer,VisualiserTab>              visTabs = new HashMap<Integer,VisualiserTab>();
	JPanel                               mainPanel = new JPanel();
	/**
	 * Static, so IDs keep rising across all Visualiser instances and are not reused after a tab
	 * closes; the first tab gets 1.
	 */
	private static int                   simCount = 1;
	/**
	 * Set only when the map is empty at the moment a tab is added.
	 */
	VisualiserTab                        firstTab;
        
        
	IConsoleOutput 		cOut;
	ITabHistDataProvider dp;
	ITabSimulationControl isc;
		
     /**
      * Receivers of the cell events relayed by fireCellSelected and fireCellUnselected;
      * vaListeners below receive the tab events.
      */
     LinkedList <ViewPanelActionListener>listeners = new LinkedList<ViewPanelActionListener>();
     LinkedList <VisualiserActionListener>vaListeners = new LinkedList<VisualiserActionListener>();

     
     public Visualiser (ITabHistDataProvider dp, ITabSimulationControl isc){
    	 this.dp=dp;
    	 this.isc = isc;
    	 
    	 mainPanel.setLayout(new BorderLayout());
    	 mainPanel.add(tabbedPane,BorderLayout.CENTER);
    	 
    	 tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

    	 // The mouse listener goes on the tabbed pane itself, so its popup and click handling
    	 // cover every tab added later.
    	 installMouseListenerWrapper();
     }
     
     
     /* (non-Javadoc)
 	 * @see visualiser.IVisualiser#addVisualiserTab(Figure)
 	 */
     @Override
	public void addVisualiserTab(Figure f){
    	 VisualiserTab tb = new VisualiserTab(this, f, simCount);
    	 // Read before the new tab enters the map, so it equals the number of simulation tabs
    	 // already open; with two open, the new tab is reported and selected as index 2.
    	 int tabIndex = visTabs.size();
    	 
    	 if(visTabs.size()==0){
    		 firstTab = tb;
         }
    	 
    	 visTabs.put(simCount,tb);
    	 tabbedPane.add(tb,"Simulation "+simCount);
    	 
         // Tab count minus one is the tab just appended, which receives a close button.
         tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, new ButtonTabComponent(tabbedPane,VisualiserTab.closeIcon,"Close this tab",this));
         // This empty panel is disabled and carries the add button instead of content.
         tabbedPane.add(new JPanel(), null);

         tabbedPane.setEnabledAt(tabbedPane.getTabCount()-1, false);
         tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, new ButtonTabComponent(tabbedPane,VisualiserTab.addIcon, "Create new tab",this));
         
         for(VisualiserActionListener l: vaListeners){
        	 l.fireTabAdded(tabIndex,simCount);
         }
         
         tabbedPane.setSelectedIndex(tabIndex);
         
         // Incremented only after the listeners and the selection have used the current value.
         simCount++;
    	 
     }
     
     /* (non-Javadoc)
 	 * @see visualiser.IVisualiser#removeTabByIndex(int)
 	 */
     @Override
	public void removeTabByIndex(final int index){
    	 
    	 	// Removal is queued on the event thread, so this method returns before the tab is gone.
    	 	SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run() {
					// The cast needs the tab at index to hold a VisualiserTab; for the placeholder
					// JPanel it throws.
					int simID = ((VisualiserTab)tabbedPane.getComponentAt(index)).getSimID();
					
					// Listeners are told while the tab is still in the map and the pane.
					for(VisualiserActionListener l:vaListeners){
			    		 l.fireTabRemoved(index,simID);
			    	 }
			    	 
					visTabs.remove(simID);
			    	tabbedPane.removeTabAt(index);
			    	
			    	// Selects the tab to the left; removing index 0 asks for -1, which
			    	// setSelectedTabIndex clamps to 0.
			    	setSelectedTabIndex(index-1);
					
					
				}
    	 	});
    	 	
     }
     
     @Override
	public int getSelectedTabIndex(){
    	 return tabbedPane.getSelectedIndex();
     }
     
     @Override
	public int getSelectedSimID(){
    	 
    	 // The cast needs the selected component to be a VisualiserTab; if the placeholder is
    	 // selected, it throws.
    	 return ((VisualiserTab)tabbedPane.getSelectedComponent()).getSimID();
     }
 
     @Override
	public void setSelectedTabIndex(int newIndex){
    	 // Clamps to the simulation tab range: with three tabs, 5 becomes 2 and -1 becomes 0;
    	 // listeners then get the index the pane actually selected.
    	 if(newIndex < 0)
    		 newIndex = 0; 
    	 else if(newIndex >= visTabs.size())
    		 newIndex = visTabs.size()-1;
         tabbedPane.setSelectedIndex(newIndex);

         for(VisualiserActionListener l: vaListeners){
        	 l.fireTabSelected(tabbedPane.getSelectedIndex(),((VisualiserTab)tabbedPane.getSelectedComponent()).getSimID());
		}
         
     }
     
     /**
      * Puts the figure on the selected tab and reapplies the tab's current record to it, passing
      * false as the third setRecord argument.
      */
     public void setFigureToActiveTab(Figure f){
    	 VisualiserTab tab = getActiveVisualiserTab();
    	 tab.setFigure(f);
    	 Record r = tab.getRecord();
    	 tab.setRecord(r,true,false);
     }
     
    
	public void reset() {
		
	}

	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#getRenderPanel()
	 */
	@Override
	public JComponent getRenderPanel(){ return mainPanel; }

	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#setConsoleOutput(valrorex.view.IConsoleOutput)
	 */
	@Override
	public void setConsoleOutput(IConsoleOutput co){
		cOut = co;
	}
   
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#getConsoleOutput()
	 */
	public IConsoleOutput getConsoleOutput(){ return cOut; }
	
	
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#setRecord(int, valrorex.model.recordstore.Record, boolean)
	 */
	@Override
	public void setRecord(int simID, Record record, boolean initial){ 
		visTabs.get(simID).setRecord(record,true,initial);
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#setFigure(int, visualiser.Figure)
	 */
	@Override
	public void setFigure(int simID, Figure figure){
		visTabs.get(simID).setFigure(figure);
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#setLoadedSpecies(int, valrorex.model.objects.Species[])
	 */
	@Override
	public void setLoadedSpecies(int simID,Species[] species){
		visTabs.get(simID).setLoadedSpecies(species);
	}
	
	private void installMouseListenerWrapper() {
		
		 final JPopupMenu tabPopup = new JPopupMenu();
		 
		 JMenuItem menuSpecies = new JMenuItem("Select species");
		
		 menuSpecies.addActionListener(new ActionListener(){
			 
				@Override
				public void actionPerformed(ActionEvent e) {
					
					// The dialog lists only the species loaded for the selected simulation.
					Species[] loadedSpecies = getTabHistDataProvider().getLoadedSpeciesArray(getSelectedSimID());
					SpeciesSelectionDialog.showDialog(getRenderPanel(), null, "Species: ", "Select species", loadedSpecies);
		            
					// apply the confirmed species selection to the active tab
					if(SpeciesSelectionDialog.getButtonAction() == SpeciesSelectionDialog.OK
							&& SpeciesSelectionDialog.getSpecies().length >0){
						
						// The dialog's static results are read after showDialog returns; the
						// ranges, selected rows and column count go into a fresh Figure that
						// replaces the tab's figure.
						Figure f = new Figure(SpeciesSelectionDialog.getSpecies(),
								SpeciesSelectionDialog.getMinRanges(),
								SpeciesSelectionDialog.getMaxRanges(),
								SpeciesSelectionDialog.getSelectedRows());
						
						f.setNoColumns(SpeciesSelectionDialog.getNoColumns());
						setFigureToActiveTab(f);
					}
				
				}
				
			 
		 });
		 
		tabPopup.add(menuSpecies);
		
		JMenuItem menuClose = new JMenuItem("Close");
		menuClose.addActionListener(new ActionListener(){
			 
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// Ignored at two tabs or fewer, which keeps one simulation tab next to the
				// placeholder.
				if(tabbedPane.getTabCount()>2)
					removeTabByIndex(getSelectedTabIndex());
			}
		 });
		tabPopup.add(menuClose);
		 
		
		tabbedPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			
			// Called on both press and release because, depending on the platform, the popup
			// trigger arrives on one or the other.
			public void maybeShowPopup(MouseEvent e) {
			       if (e.isPopupTrigger()) {
			           Species[] loadedSpecies = getTabHistDataProvider().getLoadedSpeciesArray(getSelectedSimID());
			           // Species selection is offered only when the selected simulation has loaded
			           // species; both null and empty disable it.
			           menuSpecies.setEnabled(loadedSpecies != null && loadedSpecies.length > 0);
			           
			           tabPopup.show(e.getComponent(), e.getX(), e.getY());
			       } else {
			    	   int index = tabbedPane.getSelectedIndex();
			    	   // The last tab is skipped because it is the placeholder; a press and a
			    	   // release each notify, so one click reports the selection twice.
			    	   if(index < tabbedPane.getTabCount() -1){
				    	   for(VisualiserActionListener l: vaListeners){
				        	 l.fireTabSelected(index,((VisualiserTab)tabbedPane.getSelectedComponent()).getSimID());
						   }
			    	   }
			       }
			    }
			});

		 
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#getActiveVisualiserTab()
	 */
	@Override
	public VisualiserTab getActiveVisualiserTab(){
		
		return (VisualiserTab)tabbedPane.getSelectedComponent();
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#setMaxIterations(int, int)
	 */
	@Override
	public void setMaxIterations(int simID, int maxIterations){
		
		visTabs.get(simID).setMaxIterations(maxIterations);
	}
	
	/**
	 *@uml.property  name="dp"
	 * @uml.associationEnd  
	 */
	@Override
	public ITabHistDataProvider getTabHistDataProvider(){ return dp; }
	
	/**
	 *@uml.property  name="isc"
	 * @uml.associationEnd  
	 */
	@Override
	public ITabSimulationControl getTabSimulationControl(){ return isc; } 


	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#getFigure(int)
	 */
	@Override
	public Figure getFigure(int simID){
		return visTabs.get(simID).getFigure();
	}

	// Implementation of visualiser action listeners 
	 
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#addVisualiserActionListener(visualiser.VisualiserActionListener)
	 */
	@Override
	public void addVisualiserActionListener(VisualiserActionListener l) {
		vaListeners.add(l);
	}

	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#removeVisualiserActionListener(visualiser.VisualiserActionListener)
	 */
	@Override
	public void removeVisualiserActionListener(VisualiserActionListener l) {
		vaListeners.remove(l);
		
	}
	
		// Implementation of view panel action listeners 
	 
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#addViewPanelActionListener(visualiser.viewpanel.controller.ViewPanelActionListener)
	 */
	@Override
	public void addViewPanelActionListener(ViewPanelActionListener l) {
		listeners.add(l);
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#removeViewPanelActionListener(visualiser.viewpanel.controller.ViewPanelActionListener)
	 */
	@Override
	public void removeViewPanelActionListener(ViewPanelActionListener l) {
		listeners.remove(l);

	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#fireCellSelected(int, valrorex.model.recordstore.Record, valrorex.model.objects.Cell)
	 */
	@Override
	public void fireCellSelected (int simID, Record record, Cell selectedCell){
		// Listeners are called in registration order, on the caller's thread.
		for(ViewPanelActionListener l:listeners){
			l.fireCellSelected(simID, record, selectedCell);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#fireCellUnselected(int)
	 */
	@Override
	public void fireCellUnselected (int simID){
		for(ViewPanelActionListener l:listeners){
			l.fireCellUnselected(simID);
		}
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#fireRecordUpdated(int, int)
	 */
	@Override
	public void fireRecordUpdated(int simID, int iteration){
		
		// Ignores a notice for an iteration the tab has already moved away from: if the tab shows
		// iteration 12 when a notice for 10 arrives, nothing changes.
		if(visTabs.get(simID).getRecord().getIteration()==iteration)
			visTabs.get(simID).setRenderedIteration(iteration);
	}
	
	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#setRenderedIteration(int, int)
	 */
	@Override
	public void setRenderedIteration(int simID, int iteration){
		visTabs.get(simID).setRenderedIteration(iteration);
	}

	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#resetTab(int)
	 */
	@Override
	public void resetTab(int simID){ visTabs.get(simID).reset(); }

	/* (non-Javadoc)
	 * @see visualiser.IVisualiser#resetSelectedTab()
	 */
	@Override
	public void resetSelectedTab(){ resetTab(getSelectedSimID()); }
}
