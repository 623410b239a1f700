/*
 * A JTabbedPane that remembers which tab was selected before the latest setSelectedIndex call, so
 * callers can go back to it.
 */
package visualiser.viewpanel.view.tabs;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class MyTabbedPane
    extends JTabbedPane
{
    protected int oldSelectedIndex = -1;

    public MyTabbedPane()
    {
        super();
    }

    public Component add(Component c)
    {
        if(getTabCount() == 0)
            oldSelectedIndex = 0;
        return super.add(c);
    }

    public void setSelectedIndex(int index)
    {
        // The current index is recorded before switching; it is -1 when no tab is selected.
        oldSelectedIndex = getSelectedIndex();
        super.setSelectedIndex(index);
    }

    public int getPreviouslySelectedIndex()
    {
        return oldSelectedIndex;
    }

}
