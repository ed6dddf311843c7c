/*
 * Base for pages that show memory contents as a hex-dump table. addDetailViewer builds a
 * four-column viewer whose input is the memValues list, and splitMemValuesByWord appends 16-byte
 * rows to that list and refreshes the viewer row by row. The viewer must exist before any values
 * are split in. makeActions creates the clear and scroll-lock actions, and when scrollLockAction
 * is null, rows always scroll into view.
 */
package com.syroto.tm.ui.memory;

import com.syroto.tm.hlservices.flashobject.MemValue;
import com.syroto.tm.hlservices.flashobject.MemoryUtils;
import com.syroto.tm.model.targetmanagement.ComputerPort;
import com.syroto.tm.ui.ListUtils;
import com.syroto.tm.ui.commons.viewers.TMTableViewer;
import com.syroto.tm.ui.commons.views.AbstractTMPage;
import com.syroto.tm.ui.memory.actions.ClearMemoryViewAction;
import com.syroto.tm.ui.memory.actions.ScrollMemvaluesViewAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public abstract class AbstractMemoryPage extends AbstractTMPage
{
	protected IAction clearAction;
	protected IAction scrollLockAction;
	
	protected Table table;
	/**
	 * The viewer's input is this very list object, so rows appear by adding to it and refreshing.
	 * Replacing the list would detach it from the table.
	 */
	protected List<MemValue> memValues = new ArrayList<MemValue>();
	protected TMTableViewer<MemValue> tableViewerConsole;

	public AbstractMemoryPage(ComputerPort port, String title, int numColumns)
	{
		super(port, title, numColumns);
	}

	protected void makeActions() {

		clearAction = new ClearMemoryViewAction(this);
		
		scrollLockAction = new ScrollMemvaluesViewAction(this);

		
	}
	
	public abstract void clearValues();
	
	
	/**
	 * Rows continue a previous dump of the same address, compared with equals: the offset starts
	 * at the last row's offset plus 16, otherwise at 0. For example, 40 bytes at address A give
	 * rows at offsets 0, 16 and 32, and a following call for A starts at 48.
	 */
	protected void splitMemValuesByWord(Number address, Number relativeAddress, List<Integer> value)
	{
		
		long currentOffset = 0;
		
		if(!memValues.isEmpty())
		{
			MemValue lastObject = memValues.get(memValues.size()-1);
			
			if(lastObject.getAddress().equals(address))
			{
				currentOffset = lastObject.getOffset()+16L;
			}
		}
		   
		// One table line per 16 bytes
		List<List<Integer>> splittedList = ListUtils.split(value, 16);
		
		for(int i=0 ; i<splittedList.size() ; i++)
		{				
			MemValue memValue = new MemValue(address);
			if(relativeAddress!=null)
			{
				// The ID column shows the address relative to relativeAddress. With no base given,
				// the id is never set on the value.
				long id = address.longValue()-relativeAddress.longValue();
				memValue.setId(id);				
			}
			memValue.setOffset(currentOffset);
			memValue.setValue(splittedList.get(i));
			memValues.add(memValue);			
			currentOffset = currentOffset+16L;
			
			
			if (scrollLockAction != null) {
				// This checkbox exists only on the memory view where we add log
				// received.
				// In this case, obey check box "Scroll Lock"
				tableViewerConsole.refresh(scrollLockAction.isChecked(), memValue);
			} else {
				// Dialogs have no "scroll lock": always scroll down
				tableViewerConsole.refresh(false, memValue);
			}
			
		}
	
	}
	
	/**
	 * Lays out the given composite as one column that fills its parent, then adds the ID, Offset,
	 * Value and String Value columns.
	 */
	protected void addDetailViewer(Composite parentComposite) {	
		Composite resultComp = parentComposite;  
		GridLayoutFactory.swtDefaults().numColumns(1).applyTo(resultComp);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(resultComp);

		tableViewerConsole = new TMTableViewer<MemValue>(resultComp, getToolkit(), false);

		tableViewerConsole.setContentProvider(new ArrayContentProvider());
		
		// Binds the live memValues list, so splitMemValuesByWord and clearValues act on what the
		// table shows.
		tableViewerConsole.setInput(memValues);
		
		table = tableViewerConsole.getTable();
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		getToolkit().paintBordersFor(table);


	      tableViewerConsole.addColumn("ID", new ColumnLabelProvider() {
	  		@Override
	  		public String getText(Object element) {
	  			if (element instanceof MemValue) {
	  				MemValue value = (MemValue) element;

	  				// Shows the id as 8 uppercase hex digits, so id 6699 (0x1A2B) becomes
	  				// "0x00001A2B".
	  				return "0x"+StringUtils.leftPad(MemoryUtils.toHexString(value.getId()).toUpperCase(), 8, '0');
	  			}
	  			return super.getText(element);
	  		}

	      }, 100, new Comparator<MemValue>() {
	   	  	  public int compare(MemValue o1, MemValue o2) {
	   	  		  	// Sorting by this column orders rows by absolute address, not by the relative
	   	  		  	// id the column displays.
	   	  		  	Long address1 = new Long(o1.getAddress().longValue());
	   	  		  	Long address2 = new Long(o2.getAddress().longValue());
	   	  			
	      	    	return address1.compareTo(address2);
	       	  }
	       	 });

	      
	         tableViewerConsole.addColumn("Offset", new ColumnLabelProvider() {
	      		@Override
	      		public String getText(Object element) {
	      			if (element instanceof MemValue) {
	      				MemValue value = (MemValue) element;

	      				// Shows the offset as at least 4 hex digits: offset 48 becomes "0x0030".
	      				return "0x"+StringUtils.leftPad(Long.toHexString(value.getOffset()).toUpperCase(), 4, '0');
	      			}
	      			return super.getText(element);
	      		}

	          }, 60, null);	      
	      
	      
	     
	      
	         tableViewerConsole.addColumn("Value", new ColumnLabelProvider() {
	         		@Override
	         		public String getText(Object element) {
	         			if (element instanceof MemValue) {
	         				MemValue value = (MemValue) element;
	         				
	         				StringBuffer res = new StringBuffer();
	         				for(Integer integer:value.getValue())
	         				{
	         					// Each byte becomes two uppercase hex digits followed by a space,
	         					// so 10 is shown as "0A ".
	         					String hexValue = Integer.toHexString(integer);
	         					res.append(StringUtils.leftPad(hexValue.toUpperCase(), 2, '0'));
		         				res.append(" ");
	         				}
	         				return res.toString();
	         			}
	         			return super.getText(element);
	         		}

	             }, 300, null);    
	
	         
	         tableViewerConsole.addColumn("String Value", new ColumnLabelProvider() {
	        		@Override
	        		public String getText(Object element) {
	        			if (element instanceof MemValue) {
	        				MemValue value = (MemValue) element;

	        				
	        				// MemoryUtils renders the same bytes as text for the ASCII column.
	        				return MemoryUtils.toAscii(value.getValue());
	        			}
	        			return super.getText(element);
	        		}

	            }, 200, null);	         
    
	      getToolkit().adapt(resultComp);
	      getToolkit().paintBordersFor(resultComp); 
	}
}
