/*
 * Abstract Swing panel base that works as a console output and a queue-list action listener, and
 * that subclasses complete by handling tab property changes, supplying menus and cleaning up on
 * exit.
 */
package valrorex.view;

import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPanel;

import valrorex.controller.RunnableBlockingQueueListActionListener;
import valrorex.model.TabPropertyChangeEvent;

public abstract class AbstractViewFrame extends JPanel implements IConsoleOutput, RunnableBlockingQueueListActionListener{

	public abstract void modelPropertyChange(TabPropertyChangeEvent e);

	public abstract List<JMenu> getMenus();
	/**
	 * clean up on exit
	 */
	public abstract void destroy();
}
