/*
 * Defines a toolbar action that acts as its own IMenuCreator and offers six OpenTMViewAction
 * entries, each of which opens one view by id. The menus are built lazily, one for each parent
 * widget, and cached in a map until dispose destroys them. Clicking the tool item itself calls
 * runWithEvent, which pops up the same cached menu just below the button. runInfosAction lets
 * callers open the Status view directly without going through the menu.
 */
package com.syroto.tm.ui.devices.actions;

import com.syroto.tm.ui.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

public class OpenTMViewDropDownMenu extends Action implements IMenuCreator
{
	
	/**
	 * Keyed by the parent Control or Menu passed to getMenu, with one built menu for each parent.
	 */
	private Map<Object, Menu> menus = new HashMap<Object, Menu>();
	/**
	 * The insertion order here becomes the item order in every built menu.
	 */
	private List<OpenTMViewAction> actions = new ArrayList<OpenTMViewAction>();
	/**
	 * Kept separately from the list so that runInfosAction can reach it.
	 */
	private OpenTMViewAction infosAction;
	private static final String MENU_ID = "com.syroto.tm.ui.devices.dropdown.menu";
	
	public OpenTMViewDropDownMenu()
	{
		// Registering itself as the menu creator makes JFace treat this as a drop-down action and
		// call getMenu to obtain the items.
		setMenuCreator(this);
		setText("Open view");
		setDescription("Open a new view linked to the selected port");
		setImageDescriptor(Activator.getImageDescriptor("icons/openView.gif"));
		setId(MENU_ID);
		
		infosAction = new OpenTMViewAction("com.syroto.tm.ui.status");
		infosAction.setText("Open Status view");
		infosAction.setToolTipText("Open info view about the selected port");
		infosAction.setImageDescriptor(Activator.getImageDescriptor("icons/targetInfoOn.png"));
		actions.add(infosAction);
		
		OpenTMViewAction tracesAction = new OpenTMViewAction("com.syroto.tm.ui.views.traces");
		tracesAction.setText("Open Traces view");
		tracesAction.setToolTipText("Open Traces view on the selected port");
		tracesAction.setImageDescriptor(Activator.getImageDescriptor("icons/tracesOn.png"));
		actions.add(tracesAction);
		
		OpenTMViewAction heapAction = new OpenTMViewAction("com.syroto.tm.ui.heap");
		heapAction.setText("Open Heap Memory view");
		heapAction.setToolTipText("Open Heap Status view on the selected port");
		heapAction.setImageDescriptor(Activator.getImageDescriptor("icons/heap.png"));
		actions.add(heapAction);
		
		OpenTMViewAction backtracesAction = new OpenTMViewAction("com.syroto.tm.ui.backtraces");
		backtracesAction.setText("Open Backtraces view");
		backtracesAction.setToolTipText("Open Backtraces view on the selected port");
		backtracesAction.setImageDescriptor(Activator.getImageDescriptor("icons/backtraces.png"));
		actions.add(backtracesAction);
		
		OpenTMViewAction ramAction = new OpenTMViewAction("com.syroto.tm.ui.ram");
		ramAction.setText("Open Memory Access view");
		ramAction.setToolTipText("Open Memory Access view on the selected port");
		ramAction.setImageDescriptor(Activator.getImageDescriptor("icons/ram.png"));
		actions.add(ramAction);
		
		OpenTMViewAction objectAction = new OpenTMViewAction("com.syroto.tm.ui.object");
		objectAction.setText("Open Flash Objects view");
		objectAction.setToolTipText("Open Flash Objects view on the selected port");
		objectAction.setImageDescriptor(Activator.getImageDescriptor("icons/object.png"));
		actions.add(objectAction);
	}
	
	@Override
	public Menu getMenu(Control parent)
	{
		return internalGetMenu(parent);
	}

	@Override
	public Menu getMenu(Menu parent)
	{
		return internalGetMenu(parent);
	}

	private Menu internalGetMenu(Object parent)
	{
		// Cache hit: later calls with the same parent return the menu already built.
		Menu menu = menus.get(parent);
		if  ( menu == null )
		{
			// A Control parent gives a pop-up menu, and a Menu parent gives a drop-down cascade
			// under that menu.
			if  ( parent instanceof Control )
			{
				menu = new Menu((Control) parent);
			}
			else if  ( parent instanceof Menu )
			{
				menu = new Menu((Menu) parent);
			}
			
			for  ( OpenTMViewAction action : actions )
			{
				// A new contribution item is created for each menu while the action instances are
				// shared. The index -1 appends the item, so the items keep the list order.
				ActionContributionItem item = new ActionContributionItem(action);
				item.fill(menu, -1);
			}
			
			menus.put(parent, menu);
			return menu;
		}
		else
		{
			return menu;
		}
	}
	
	@Override
	public void dispose()
	{
		// The map is cleared after the menus are disposed so that a later getMenu call builds
		// fresh menus instead of returning disposed ones.
		for  ( Menu menu : menus.values() )
		{
			menu.dispose();
		}
		menus.clear();
	}
	
	@Override
	public void runWithEvent(Event event)
	{
		// Only tool item clicks open the menu; events from any other widget are ignored.
		if  ( event.widget instanceof ToolItem )
		{
			ToolItem toolItem = (ToolItem) event.widget;
			Control control = toolItem.getParent();
			Menu menu = getMenu(control);
			Rectangle bounds = toolItem.getBounds();
			// For example, tool item bounds of x=40, y=0 and height=22 give (40,22) in tool bar
			// coordinates, just below the button, which toDisplay then converts to screen
			// coordinates.
			Point topLeft = new Point(bounds.x, bounds.y + bounds.height);
			menu.setLocation(control.toDisplay(topLeft));
			menu.setVisible(true);
		}
	}

	public void runInfosAction()
	{
		if  ( infosAction != null )
		{
			infosAction.run();
		}
	}

}
