/*
 * A Swing settings panel with three tabs: Geometry, Parameters and Carriers. In it the user picks
 * one of nine tissue geometries, edits twelve model parameters and toggles twelve carrier options,
 * and the panel reports these edits to registered LeahsSettingsPanelActionListener objects.
 * Choosing a geometry runs the main sequence: it reports the geometry file, presets the carrier
 * boxes for that group, unlocks the other tabs, hands the two stored simulation models to the
 * listeners, loads default parameter values from the at_cwd model and finally asks listeners to
 * initialise a simulation. Those models must arrive first through modelPropertyChange; otherwise
 * nulls are passed and default loading is skipped. The whole panel state can be saved and restored
 * through the configuration map.
 */
package valrorex.view.settingspanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.net.URL;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

import valrorex.model.objects.SimulationModel;

import visualiser.Figure;

/**
 * Until a geometry is chosen, resetState keeps the parameter fields read-only and the carrier
 * boxes disabled, so the Geometry tab is the entry point.
 */
public class LeahsSettingsPanel extends AbstractSettingsPanel {

	private static final long serialVersionUID = 2489350895142754323L;
	/**
	 * Model names matched in modelPropertyChange to fill toloadSM; every parameter change event
	 * sent by this panel is tagged with MODEL_AT_CWD.
	 */
	public static final String MODEL_AT_CWD = "at_cwd";
	public static final String MODEL_DIIQ = "DIIq";
	private JPanel pnParameters;
	private JPanel pnGeometry;
	private JPanel pnCarriers;
	/**
	 * Names sent with fireCarriersChanged; entry i pairs with carrierCheckBoxes[i] and
	 * cbSelected[i], so the three arrays must keep the same length and order.
	 */
	private final String[] carrierParams = { "S1S2S3_AUX1", "LRC1LRC2_AUX1", "LRC3LRC4LRC5_AUX1",
																						"elongepi_AUX1", "meriepi_AUX1", "elongcor_AUX1",
																						"stele_LAX", "QCinit_LAX", "S2_LAX", "periepi_PIN",
																						"periLRC_PIN", "pericor_PIN" };
	/**
	 * Indices 0-5 are the AUX1 options, 6-8 the LAX options and 9-11 the PIN options, which the
	 * geometry handler relies on when presetting them.
	 */
	private CarrierCheckBox[] carrierCheckBoxes = {
			new CarrierCheckBox("AUX1 in columella S1, S2 and S3 tiers", carrierParams[0]),
			new CarrierCheckBox("AUX1 in outer LRC", carrierParams[1]),
			new CarrierCheckBox("AUX1 in inner LRC", carrierParams[2]),
			new CarrierCheckBox("AUX1 in elongating epidermal cells", carrierParams[3]),
			new CarrierCheckBox("AUX1 in meristematic epidermal cells", carrierParams[4]),
			new CarrierCheckBox("AUX1 in elongating cortical cells", carrierParams[5]),
			new CarrierCheckBox("LAX in stele", carrierParams[6]),
			new CarrierCheckBox("LAX in QC and columella initials", carrierParams[7]),
			new CarrierCheckBox("LAX in S2 tier of columella", carrierParams[8]),
			new CarrierCheckBox("PIN on inner faces of epidermal cells", carrierParams[9]),
			new CarrierCheckBox("PIN on inner faces of LRC cells", carrierParams[10]),
			new CarrierCheckBox("PIN on inner faces of cortical cells", carrierParams[11])};
	/**
	 * Mirror of the box selections that is sent to listeners; these starting values show only
	 * while createCarrierPanel runs, since resetState then clears every box (though not this
	 * array), and any geometry choice overwrites all twelve entries.
	 */
	private boolean[] cbSelected = {
			true,
			true,
			true,
			true,
			true,
			true,
			true,
			true,
			true,
			false,
			false,
			false};
	/**
	 * Order must match the rows added in createParameterPanel and the indices filled in
	 * initDefaultParameterValues, e.g. index 7 is the membrane potential row and takes the model's
	 * Voltage value.
	 */
	private ParameterField[] parameterFields = {
	    new ParameterField("PIAAH", null, 0, 10),
	    new ParameterField("PAUX", null, 0, 10),
	    new ParameterField("PLAX", null, 0, 10),
	    new ParameterField("PPIN", null, 0, 10),
	    new ParameterField("PNPE", null, 0, 10),
	    new ParameterField("pHapo", null, 1, 10),
	    new ParameterField("pHcyt", null, 1, 10),
	    new ParameterField("Voltage", null, -100, 100),
	    new ParameterField("alpha_back", null, 0, 100),
	    new ParameterField("alpha_QCinit", null, 0, 100),
	    new ParameterField("beta", null, 0, 100),
	    new ParameterField("lamb", null, 0.001, 10)};
	/**
	 * Receivers of every event this panel fires; the constructor adds the initial listener only
	 * after the components are built.
	 */
	private LinkedList<LeahsSettingsPanelActionListener> listeners;
	private JButton resetToDefault;
  JRadioButton jrbWTg1 = new JRadioButton("Geometry 1");
  JRadioButton jrbWTg2 = new JRadioButton("Geometry 2");
  JRadioButton jrbWTg3 = new JRadioButton("Geometry 3");
  JRadioButton jrbAUXg1 = new JRadioButton("Geometry 1");
  JRadioButton jrbAUXg2 = new JRadioButton("Geometry 2");
  JRadioButton jrbAUXg3 = new JRadioButton("Geometry 3");
  JRadioButton jrbJ0951g1 = new JRadioButton("Geometry 1");
  JRadioButton jrbJ0951g2 = new JRadioButton("Geometry 2");
  JRadioButton jrbJ0951g3 = new JRadioButton("Geometry 3");
  /**
   * Button i loads geoFileNames[i]; nWT, nAUX and nJ0951 split the array into 0-2 wildtype, 3-5
   * aux1 and 6-8 aux1 J0951 >> AUX1, so reordering either array changes what a button loads and
   * how carriers are preset.
   */
  private JRadioButton[] geoButtons = 
    {jrbWTg1, jrbWTg2, jrbWTg3, jrbAUXg1, jrbAUXg2, jrbAUXg3, jrbJ0951g1, jrbJ0951g2, jrbJ0951g3};
  private JTabbedPane tabbedPane;
  /**
   * Slot 0 holds the model named MODEL_DIIQ and slot 1 the one named MODEL_AT_CWD; both stay null
   * until modelPropertyChange receives them.
   */
  private SimulationModel[] toloadSM = new SimulationModel[2];
  private int nWT = 3;
  private int nAUX = 3;
  private int nJ0951 = 3;
  /**
   * Archive names passed to fireGeometryChanged, parallel by index to geoButtons.
   */
  static final String[] geoFileNames = {
    "R12data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R3data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R3aux1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R4aux1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R12aux1data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R1_J951data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R2_J951data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip",
    "R4_J951data_wsn_6pix_OA_fl_wceinit_wAUX1PINLAX_wc_wxauto_wdata_scaled_newvasc_adj.zip"
  };
  
  /**
   * Keys under which getConfigurationMap writes and setConfigurationMap reads this panel's state.
   */
  public static final String GEOMETRY = "LeahsSettingsPanel.geometry";
  public static final String GEO_ENABLED = "LeahsSettingsPanel.geo_enabled";
  public static final String CARRIERS = "LeahsSettingsPanel.carriers";
  public static final String CARRIERS_ENABLED = "LeahsSettingsPanel.carriers_enabled";
  public static final String PARAMETERS = "LeahsSettingsPanel.parameters";

  private ButtonGroup geoGroup;
  /** The geometry chosen last in this tab, -1 for none; choosing it again does nothing. */
  private int previousIndex = -1;

	/**
	 * Set once the first at_cwd model has supplied defaults; later geometry choices reset fields
	 * to those stored defaults instead of reading the model again, and resetState does not clear
	 * it.
	 */
	private boolean defaults_set ;

	private boolean models_loaded;
	
	/**
	 * All tabs are built before the initial listener is registered, so the resetState run during
	 * construction reaches no listener; a null listener is simply skipped.
	 */
	public LeahsSettingsPanel( JPanel outerFrame, LeahsSettingsPanelActionListener initialListener ) {
		super();
		defaults_set = false;
		models_loaded = false;
		listeners = new LinkedList<LeahsSettingsPanelActionListener>();
		setLayout( new BorderLayout() );
		setPreferredSize( new Dimension( 250, 400 ) );
		initComponents();
		if (initialListener != null) {
		  listeners.add( initialListener );
		}
		// Reduce tooltip initial delay for whole application
		ToolTipManager.sharedInstance().setInitialDelay( 0 );
	}

	private void initComponents() {
		// Initialise GUI
		tabbedPane = new JTabbedPane();
		// Wraps the tabs onto extra rows when the 250-pixel-wide panel cannot fit them on one.
		tabbedPane.setTabLayoutPolicy( JTabbedPane.WRAP_TAB_LAYOUT );
		// No tab icon is used; addTab accepts null.
		ImageIcon icon = null;
		
		// Build geometry panel
		pnGeometry = createGeometryPanel();
		tabbedPane.addTab( "Geometry", icon, pnGeometry, "Select a tissue geometry" );
		// Each mnemonic targets the tab just added via getTabCount() - 1, so Geometry gets key 3,
		// Parameters key 2 and Carriers key 4.
		tabbedPane.setMnemonicAt( tabbedPane.getTabCount() - 1, KeyEvent.VK_3 );
		
		// Build parameter panel
		pnParameters = createParameterPanel();
		tabbedPane.addTab( "Parameters", icon, pnParameters, "Set model parameters" );
		tabbedPane.setMnemonicAt( tabbedPane.getTabCount() - 1, KeyEvent.VK_2 );		
		
		// Build carrier panel
		pnCarriers = createCarrierPanel();
		tabbedPane.addTab( "Carriers", icon, pnCarriers, "Specify carrier setings" );
		tabbedPane.setMnemonicAt( tabbedPane.getTabCount() - 1, KeyEvent.VK_4 );

		// Reset all components to their initial state
		resetState();
		
		add( tabbedPane, BorderLayout.CENTER );
	}

	private JPanel createParameterPanel() {
		JPanel mainParaPanel = new JPanel( new BorderLayout() );
		JPanel paraPanel = new JPanel( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		// addLabeledTextField increments gridy before placing each row, so the first row lands at
		// 1.
		c.gridy = 0;
				
		addLabeledTextField( "Permeability to IAAH (\u00b5m/s)", 
                         "Permeability of membrane to protonated auxin, PIAAH",
				                 parameterFields[0], paraPanel, c );
		addLabeledTextField( "Permeability due to AUX1 (\u00b5m/s)", 
                         "Permeability of membrane to anionic auxin due to AUX1, PAUX1",
                         parameterFields[1], paraPanel, c );
		addLabeledTextField( "Permeability due to LAX (\u00b5m/s)", 
                         "Permeability of membrane to anionic auxin due to LAX, PLAX",
				                 parameterFields[2], paraPanel, c );
    addLabeledTextField( "Permeability due to PINs (\u00b5m/s)", 
                         "Permeability of membrane to anionic auxin due to PINs, PPIN", 
                         parameterFields[3], paraPanel, c );
		addLabeledTextField( "Permeability due to NPEs (\u00b5m/s)", 
                         "Permeability of membrane to anionic auxin due to non-polar efflux carriers, PNPE",
                         parameterFields[4], paraPanel, c );
		addLabeledTextField( "Apoplastic pH", null,
                         parameterFields[5], paraPanel, c );
		addLabeledTextField( "Cytoplasmic pH", null,
		                     parameterFields[6], paraPanel, c );
		addLabeledTextField( "Membrane potential (V)", null, 
		                     parameterFields[7], paraPanel, c );
		addLabeledTextField( "Auxin production rate (/s)", null, 
		                     parameterFields[8], paraPanel, c );
		addLabeledTextField( "... in QC and col initials (/s)", null, 
		                     parameterFields[9], paraPanel, c );
		addLabeledTextField( "Auxin degradation rate (/s)", null, 
                         parameterFields[10], paraPanel, c );
		addLabeledTextField( "Cell-wall thickness (\u00b5m)", null,
                         parameterFields[11], paraPanel, c );

    // Lets the twelve rows scroll inside the 400-pixel preferred height.
    JScrollPane sp = new JScrollPane( paraPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED ); 
		mainParaPanel.add( sp, BorderLayout.CENTER );
		
    // Add focus listener to fire event if model parameter changes
	  FocusListener focusLis = new FocusListener() {
      double oldValue = -1;
      public void focusLost( FocusEvent e ) {
        ParameterField pf = ( ParameterField ) e.getSource();
        try {
          if ( oldValue != Double.parseDouble( pf.getText() ) ) {
            for ( LeahsSettingsPanelActionListener l : listeners ) {
              l.fireParameterChanged( MODEL_AT_CWD, pf.getParameter() );
            }
          }
        } catch ( NumberFormatException e2 ) {
          // do nothing
        }
      }
      public void focusGained( FocusEvent arg0 ) {
        ParameterField pf = ( ParameterField ) arg0.getSource();
        try {
          oldValue = Double.parseDouble( pf.getText() );
        } catch ( NumberFormatException e2 ) {
          // do nothing
        }
      }
    };    
	  // Enter fires for the field without comparing values; leaving the field afterwards fires
	  // again if its number differs from the one seen on focus gain.
	  ActionListener actLis = new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        ParameterField pf = ( ParameterField ) e.getSource();
        for ( LeahsSettingsPanelActionListener l : listeners ) {
          l.fireParameterChanged( MODEL_AT_CWD, pf.getParameter() );
        }
      }      
    };    
    for ( ParameterField pf : parameterFields ) {
      pf.addFocusListener( focusLis );
      pf.addActionListener( actLis );
    }
    
    // Add button to reset parameters to default values
		JPanel buttonPanel = new JPanel( new GridLayout( 1, 1 ));
		// Writes each field's stored default and fires one change per field.
		resetToDefault = new JButton();    
		resetToDefault.setText("Reset to default");
		resetToDefault.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent arg0 ) {
        setParameterValuesToDefault();    
      }		  
		});
	    		
		buttonPanel.add(resetToDefault);
		mainParaPanel.add( buttonPanel, BorderLayout.SOUTH );
		return mainParaPanel;
	}

  /**
   * All nine buttons share one ButtonGroup, so at most one geometry is selected; each gets its own
   * listener capturing its index.
   */
  private JPanel createGeometryPanel() {
	  JPanel geoRadioButtonPanel = new JPanel( new GridLayout( 0, 1 ) );
    geoGroup = new ButtonGroup();
    geoRadioButtonPanel.add( new JLabel(  "  Wildtype" ) );
    for ( int i = 0; i < nWT; i++ ) {
      geoGroup.add( geoButtons[i] );
      geoRadioButtonPanel.add( geoButtons[i] );
    }
    JPanel jpAUXlabel = new JPanel( new BorderLayout() );
    JLabel jlAUX1 = new JLabel( "  aux1" );
    Font f = jlAUX1.getFont();    
    // Group headings use the default label font in italic, one point larger.
    jlAUX1.setFont( new Font( f.getName(), Font.ITALIC, f.getSize() + 1 ) );
    jpAUXlabel.add( jlAUX1, BorderLayout.WEST );
    geoRadioButtonPanel.add( jpAUXlabel, BorderLayout.CENTER );
    for ( int i = nWT; i < nWT + nAUX; i++) {
      geoGroup.add( geoButtons[i] );
      geoRadioButtonPanel.add( geoButtons[i] );
    }
    JPanel jpJ0951label = new JPanel( new BorderLayout() );
    JLabel jlJ0951 = new JLabel( "  aux1 J0951 >> AUX1" );
    jlJ0951.setFont( new Font( f.getName(), Font.ITALIC, f.getSize() + 1 ) );
    jpJ0951label.add( jlJ0951, BorderLayout.WEST );
    geoRadioButtonPanel.add( jpJ0951label, BorderLayout.CENTER );
    for ( int i = nWT + nAUX; i < nWT + nAUX + nJ0951; i++) {
      geoGroup.add( geoButtons[i] );
      geoRadioButtonPanel.add( geoButtons[i] );
    }
    for ( int i = 0; i < geoButtons.length; i++ ) {
      final int index = i;
      geoButtons[i].addActionListener( new ActionListener() {
        public void actionPerformed( ActionEvent e ) {
          // Clicking the already chosen geometry does nothing, so carrier and parameter edits made
          // since are kept; previousIndex is also set by setConfigurationMap and cleared to -1 by
          // resetState.
          if ( index == previousIndex ) {
            return;
          }
          previousIndex = index;
          for ( LeahsSettingsPanelActionListener l : listeners ) {
            l.fireGeometryChanged( geoFileNames[index] );
          }
          // Presets the carrier boxes by group. Example: index 4 (aux1, Geometry 2) satisfies 3 <=
          // 4 < 6, so AUX1 boxes 0-5 are cleared and LAX boxes 6-8 set. Wildtype sets every AUX1
          // box except 4, and the third group keeps only 1 and 3 among them.
          if ( index < nWT ) {
            cbSelected[0] = true;
            cbSelected[1] = true;
            cbSelected[2] = true;
            cbSelected[3] = true;
            cbSelected[4] = false;
            cbSelected[5] = true;
            cbSelected[6] = true;
            cbSelected[7] = true;
            cbSelected[8] = true;
          } else if ( nWT <= index && index < nWT + nAUX ) {
            cbSelected[0] = false;
            cbSelected[1] = false;
            cbSelected[2] = false;
            cbSelected[3] = false;
            cbSelected[4] = false;
            cbSelected[5] = false;
            cbSelected[6] = true;
            cbSelected[7] = true;
            cbSelected[8] = true;
          } else if ( (nWT + nAUX) <= index ) {
            cbSelected[0] = false;
            cbSelected[1] = true;
            cbSelected[2] = false;
            cbSelected[3] = true;
            cbSelected[4] = false;
            cbSelected[5] = false;
            cbSelected[6] = true;
            cbSelected[7] = true;
            cbSelected[8] = true;
          }
          // The PIN options start off for every geometry.
          cbSelected[9] = false;
          cbSelected[10] = false;
          cbSelected[11] = false;
          // AbstractButton.setSelected fires no action events, so the single fireCarriersChanged
          // below reports the whole preset at once.
          for ( int i = 0; i < carrierCheckBoxes.length; i++ ) {
            JCheckBox box = carrierCheckBoxes[i];
            box.setSelected( cbSelected[i] );
          }
          enableParamCarriers( true );
          for ( LeahsSettingsPanelActionListener l : listeners ) {
            l.fireCarriersChanged( carrierParams, cbSelected );
          }
          // Every listener receives both models, DIIq first; either may be null if its model event
          // has not arrived yet.
          for ( LeahsSettingsPanelActionListener l : listeners ) {
            l.fireSetButtonPressed( toloadSM[0] );
            l.fireSetButtonPressed( toloadSM[1] );
          }
          for ( ParameterField pf : parameterFields ) {
            pf.setEnabled( true );
          }
          // Defaults come from the at_cwd model only; with a null model this does nothing and the
          // fields keep their current text.
          initDefaultParameterValues( toloadSM[1] );
          for ( LeahsSettingsPanelActionListener l : listeners ) {
            // Sent last, so listeners initialise the simulation only after geometry, carriers,
            // models and parameters have all been reported.
            l.fireInitSimButtonPressed();
          }
        }  // end actionPerformed
      } ); // end ActionListener
    }
    return geoRadioButtonPanel;
  }

	private JPanel createCarrierPanel() {
		// Add carrier checkboxes with default selection and action listener
		JPanel carrierPanel = new JPanel( new GridLayout( 12, 1 ) );
		for ( int i = 0; i < carrierCheckBoxes.length; i++ ) {
      JCheckBox box = carrierCheckBoxes[i];
      if ( i == 0 ) {
      	box.setPreferredSize( new Dimension( 30, 10 ) );
      }
		  box.setSelected( cbSelected[i] );
			box.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					// Any click re-reads all twelve boxes into cbSelected and sends the full
					// array, not just the changed entry.
					if ( e.getSource() instanceof CarrierCheckBox ) {
					  for ( int i = 0; i < carrierCheckBoxes.length; i++ ) {
					    cbSelected[i] = carrierCheckBoxes[i].isSelected();
					  }
					  for ( LeahsSettingsPanelActionListener l : listeners ) {
              l.fireCarriersChanged( carrierParams, cbSelected );
            }
					}
				}
			} );		
			carrierPanel.add( box );		
		}
		JScrollPane sp = new JScrollPane( carrierPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED ); 							 
		JPanel mainCarrierPanel = new JPanel( new BorderLayout() );
		mainCarrierPanel.add( sp, BorderLayout.CENTER );
		return mainCarrierPanel;
	}

	/**
	 * Puts the label in column 0 and the field in column 1 on the next row of c. Because c is
	 * shared and changed in place, later calls continue below and inherit its fill and padding; a
	 * null tooltip leaves the label without one.
	 */
	private void addLabeledTextField( String label, String tooltip, JTextField field, JPanel panel, GridBagConstraints c ) {
		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.LINE_START;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 1;
		JLabel jlabel = new JLabel( label, SwingConstants.LEFT );
		jlabel.setToolTipText( tooltip );
		panel.add( jlabel, c );
		c.gridx = 1;
		c.anchor = GridBagConstraints.LINE_END;
		c.gridwidth = 1;
		c.ipadx = 0;
		panel.add( field, c );
	}

	/**
	 * The event fires right after each field is reset, so listeners receive twelve events, one per
	 * parameter.
	 */
	private void setParameterValuesToDefault() {
		for (ParameterField f : parameterFields) {
		  f.setToDefaultValue();
			for ( LeahsSettingsPanelActionListener l : listeners ) {
				l.fireParameterChanged( MODEL_AT_CWD, f.getParameter() );
			}
		}
	}

	/**
	 * Returns an ImageIcon, or null if the path was invalid.
	 */
	protected static ImageIcon createImageIcon( String path ) {
		// Class.getResource resolves a path without a leading slash relative to this class's
		// package.
		URL imgURL = LeahsSettingsPanel.class.getResource( path );
		if ( imgURL != null ) {
			return new ImageIcon( imgURL );
		} else {
			System.err.println( "Couldn't find file: " + path );
			return null;
		}
	}

	public void addSettingPanelActionListener(
			DefaultSettingsPanelActionListener l ) {
		// The cast requires the listener to implement LeahsSettingsPanelActionListener; any other
		// type throws ClassCastException.
		listeners.add( ( LeahsSettingsPanelActionListener ) l );
	}

	public void removeSettingPanelActionListener(
			DefaultSettingsPanelActionListener l ) {
		listeners.remove( l );
	}

	public Figure getFigure() {
		return null;
	}

	/**
	 * Here, the action that the panel does if some model parameters changed is implemented.
	 */
	public void modelPropertyChange(PropertyChangeEvent evt) {		
		// Models with other names are ignored; a later event with the same name replaces the
		// stored model.
		if (evt.getPropertyName().equals("AvailableSimulationModel")) {
			SimulationModel sm = (SimulationModel) evt.getNewValue();
			if (sm.getName().equals(MODEL_DIIQ)) {
				toloadSM[0] = sm;
			} else if (sm.getName().equals(MODEL_AT_CWD)) {
				toloadSM[1] = sm;
			}
		} else if (evt.getPropertyName().equals("SimInProgress")) {
			// A simulation starting disables the whole panel; a false value is ignored here.
			boolean inProgress = (Boolean) evt.getNewValue();
			if (inProgress) {
				setEnabled(false);
			}
		}
	}

  /**
   * On the first call with a model, reads twelve values as strings. A missing value becomes 0, and
   * a non-numeric one makes Double.parseDouble throw NumberFormatException. Fields then show their
   * defaults without firing events; later calls go through setParameterValuesToDefault, which
   * fires one event per field.
   */
  private void initDefaultParameterValues(SimulationModel model) {
    if (model != null) {
       if ( ! defaults_set) { //initialise parameters only if not set
         String v;
         parameterFields[0].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("PIAAH")) != null ? v : "0"));
         parameterFields[1].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("PAUX")) != null ? v : "0"));
         parameterFields[2].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("PLAX")) != null ? v : "0"));
         parameterFields[3].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("PPIN")) != null ? v : "0"));
         parameterFields[4].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("PNPE")) != null ? v : "0"));
         parameterFields[5].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("pHapo")) != null ? v : "0"));
         parameterFields[6].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("pHcyt")) != null ? v : "0"));
         parameterFields[7].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("Voltage")) != null ? v : "0"));
         parameterFields[8].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("alpha_back")) != null ? v : "0"));
         parameterFields[9].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("alpha_QCinit")) != null ? v : "0"));
         parameterFields[10].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("beta")) != null ? v : "0"));
         parameterFields[11].setDefaultValue(Double.parseDouble( (v = model.getParameterValue("lamb")) != null ? v : "0"));
         defaults_set = true;
         for (ParameterField f : parameterFields) {
           f.setToDefaultValue();
         }
       } else {
         setParameterValuesToDefault();
       }
    }
  }

	/**
	 * Only disabling is handled; true leaves every component unchanged, so re-enabling happens
	 * through enableParamCarriers or setConfigurationMap.
	 */
	public void setEnabled( boolean onOff ) {
		if ( ! onOff ) {
			pnParameters.setEnabled( onOff );
			for ( ParameterField pf : parameterFields ) {
			  pf.setEditable( onOff );
			}
		  resetToDefault.setEnabled( onOff );
			
			pnGeometry.setEnabled( onOff );
			for ( JRadioButton jrb : geoButtons ) {
			  jrb.setEnabled( onOff );
			}
			
			pnCarriers.setEnabled( onOff );
			for ( CarrierCheckBox ccb : carrierCheckBoxes ) {
				ccb.setEnabled( onOff );
			}
		}
	}
	
	/**
	 * Acts on both true and false but leaves the geometry buttons alone; parameter fields switch
	 * between editable and read-only rather than enabled and disabled.
	 */
	public void enableParamCarriers( boolean onOff ) {
	  pnParameters.setEnabled( onOff );
    for ( ParameterField pf : parameterFields ) {
      pf.setEditable( onOff );
    }
    resetToDefault.setEnabled( onOff );
    pnCarriers.setEnabled( onOff );
    for ( CarrierCheckBox ccb : carrierCheckBoxes ) {
      ccb.setEnabled( onOff );
    }
	}
	
	/**
	 * Stores the geometry as the selected index, or -1 when none is selected. Each parameter is
	 * saved as a row of text, default and editable flag, and the carriers as selection and enabled
	 * arrays. The local cbSelected is built fresh from the boxes, leaving the field of that name
	 * untouched.
	 */
	public Map<String,Serializable> getConfigurationMap() {
		Map<String,Serializable> map = super.getConfigurationMap();
		// Geometry
		boolean notConfigured = true;
		for ( int i = 0; i < geoButtons.length; i++ ) {
			if ( geoButtons[i].isSelected() ) {
			  map.put( GEOMETRY, i );
			  notConfigured = false;
			  break;
			}
		}
		if ( notConfigured ) {
		  map.put( GEOMETRY, -1 );
		}
		Boolean[] geoEnabled = new Boolean[geoButtons.length];
		for ( int i = 0; i < geoButtons.length; i++ ) {
      geoEnabled[i] = geoButtons[i].isEnabled();
    }
    map.put( GEO_ENABLED, geoEnabled );
		// Parameters
	  Serializable[][] params = new Serializable[parameterFields.length][3];
	  for ( int i = 0; i < parameterFields.length; i++ ) {
	    // The raw text is kept, so an entry that does not parse survives a save and restore.
	    params[i][0] = parameterFields[i].getText();
	    params[i][1] = parameterFields[i].getDefaultValue();
      params[i][2] = parameterFields[i].isEditable();
	  }
	  map.put( PARAMETERS, params );
		// Carriers
	  Boolean[] cbSelected = new Boolean[carrierParams.length];
		for ( int i = 0; i < carrierCheckBoxes.length; i++ ) {
			cbSelected[i] = carrierCheckBoxes[i].isSelected();
		}
		map.put( CARRIERS, cbSelected );
	  Boolean[] cbEnabled = new Boolean[carrierParams.length];
    for ( int i = 0; i < carrierCheckBoxes.length; i++ ) {
      cbEnabled[i] = carrierCheckBoxes[i].isEnabled();
    }
    map.put( CARRIERS_ENABLED, cbEnabled );
		return map;
	}
	
	/**
	 * Restores components directly, and none of these calls reaches the listeners. A missing or
	 * wrongly typed GEOMETRY, PARAMETERS or CARRIERS entry is reported on standard error and that
	 * part is left as it is. Stored arrays must be at least as long as the component arrays.
	 */
	public void setConfigurationMap( Map<String,Serializable> map ) {
		super.setConfigurationMap( map );
		// Tissue geometry
		Object o = map.get( GEOMETRY );
		if ( o != null && o instanceof Integer ) {
		  int geoIndex = ( ( Integer ) o ).intValue();
		  if ( geoIndex == -1) {
			  geoGroup.clearSelection();
		  } else { geoButtons[geoIndex].setSelected( true ); }
		  // With previousIndex set, clicking the restored geometry again does nothing.
		  previousIndex = geoIndex;
		} else { System.err.println( "Fail to extract GEOMETRY configuration!" ); }
		o = map.get( GEO_ENABLED );
		if ( o != null && o instanceof Boolean[] ) {
		  Boolean[] geoEnabled = ( Boolean[] ) o;
		  for ( int i = 0; i < geoButtons.length; i++ ) {
	      geoButtons[i].setEnabled( geoEnabled[i] );
	    }
		}
		// Parameters
		o = map.get( PARAMETERS );
    if ( o != null && o instanceof Serializable[][] ) {
      Serializable[][] params = ( Serializable[][] ) o;
      for ( int i = 0; i < parameterFields.length; i++ ) {
        parameterFields[i].setText( ( String ) params[i][0] );
        parameterFields[i].setDefaultValue( ( Double ) params[i][1] );
        parameterFields[i].setEditable( ( Boolean ) params[i][2] );
        parameterFields[i].updateBackground();
      }
      // The reset button follows the editable flag of the first parameter only.
      resetToDefault.setEnabled( ( Boolean ) params[0][2] );
    } else { System.err.println( "Fail to extract PARAMETERS configuration!" ); }
		// Carriers
		o = map.get( CARRIERS );
    if ( o != null && o instanceof Boolean[] ) {
      Boolean[] cbSelected = ( Boolean[] ) o;
      for ( int i = 0; i < carrierCheckBoxes.length; i++ ) {
        carrierCheckBoxes[i].setSelected( cbSelected[i] );
      }
    } else { System.err.println( "Fail to extract CARRIERS configuration!" ); }
		o = map.get( CARRIERS_ENABLED );
    if ( o != null && o instanceof Boolean[] ) {
      Boolean[] cbEnabled = ( Boolean[] ) o;
      for ( int i = 0; i < carrierCheckBoxes.length; i++ ) {
        carrierCheckBoxes[i].setEnabled( cbEnabled[i] );
      }
    } else { System.err.println( "Fail to extract CARRIERS configuration!" ); }
	}

	public void triggerNewSimulation() {
	}

	/**
	 * Returns the panel to its starting state: no geometry selected, fields read-only at their
	 * defaults, carrier boxes cleared and disabled, geometry buttons enabled and the Geometry tab
	 * shown. It leaves defaults_set, cbSelected and toloadSM as they are and fires no events.
	 */
	private void resetState() {
	  geoGroup.clearSelection();
	  previousIndex = -1;
	  for ( ParameterField pf : parameterFields ) {
	    pf.setToDefaultValue();
	    pf.updateBackground();
	    pf.setEditable( false );
	  }
	  resetToDefault.setEnabled( false );
	  pnParameters.setEnabled( false );
		for ( CarrierCheckBox ccb : carrierCheckBoxes ) {
		  ccb.setSelected( false );
			ccb.setEnabled( false );
		}
	  for ( int i = 0; i < geoButtons.length; i++ ) {
      geoButtons[i].setEnabled( true );
      geoButtons[i].setSelected( false );
    }
		tabbedPane.setSelectedIndex( 0 );
	}

	/**
	 * The base class reset runs first, then this panel's own state.
	 */
	public void reset() {
		super.reset();
		resetState();
	}

}
