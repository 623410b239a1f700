package visualiser.viewpanel.view.tabs;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import visualiser.Visualiser;

/**
 * Tab header: the tab's title and a small button. With the close icon the button closes its tab;
 * with the add icon it replaces its own "+" tab by a new simulation tab.
 */
public class ButtonTabComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	public ButtonTabComponent(final JTabbedPane pane, final Icon icon, String toolTip, final Visualiser vis) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
		add(new JLabel() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getText() {
				int i = pane.indexOfTabComponent(ButtonTabComponent.this);
				return i != -1 && pane.getTitleAt(i) != null ? pane.getTitleAt(i) + " " : "";
			}
		});
		JButton button = new JButton(icon);
		button.setToolTipText(toolTip);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = pane.indexOfTabComponent(ButtonTabComponent.this);
				if (index == -1)
					return;
				if (icon == VisualiserTab.addIcon) {
					pane.removeTabAt(index);
					vis.addVisualiserTab(null);
				} else if (pane.getTabCount() > 2) {
					vis.removeTabByIndex(index);
				}
			}
		});
		add(button);
	}
}
