package com.syroto.tm.ui.commons.dialog;

import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CreateNewWorkspaceFileDialog extends Dialog
{
	// Widget
	private Text fileNameText;
	private TreeViewer folderViewer;

	private String fileExtension;	
	private String filePath;

	
	private CreateNewWorkspaceFileDialog(Shell shell, String fileExtension)
	{		
		super(shell);
		this.fileExtension = fileExtension;
	}
	
	
	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText("Choose where to save your file in the workspace");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().extendedMargins(5, 5, 5, 0)
				.spacing(10, 10).numColumns(2).applyTo(composite);		

		// Label
		Label chooseLabel = new Label(composite, SWT.NONE);
		chooseLabel.setText("Choose a folder where to save your file");
		GridDataFactory.swtDefaults().span(2, 1).applyTo(chooseLabel);		

		// TreeView
		folderViewer = new TreeViewer(composite);
		folderViewer.setContentProvider(new WorkbenchContentProvider());
		GridDataFactory.swtDefaults().span(2, 1).hint(380, 270)
						.applyTo(folderViewer.getTree());
		folderViewer.setLabelProvider(new WorkbenchLabelProvider());
		folderViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());

		// File name text
		Label fileNameLabel = new Label(composite, SWT.NONE);
		fileNameLabel.setText("File name");
		this.fileNameText = new Text(composite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER)
					.applyTo(this.fileNameText);
		
		hookListener();
		return composite;
	}

	@Override
	protected Control createButtonBar(Composite parent)
	{
		Control result = super.createButtonBar(parent);
		// OK starts disabled until a file name is typed.
		this.getButton(OK).setEnabled(false);
		return result;
	}
	
	private void hookListener()
	{
		this.fileNameText.addVerifyListener(new VerifyListener()
		{
			@Override
			public void verifyText(VerifyEvent e)
			{				
				// Any inserted text containing whitespace is rejected. The OK state follows the
				// name the field holds after the change, so OK is enabled while a name remains,
				// and picking a file in the tree enables it.
				e.doit = Pattern.compile("^[^\\s]*$").matcher(e.text).find();
				String name = fileNameText.getText();
				getButton(OK).setEnabled(!(e.doit ? name.substring(0, e.start) + e.text + name.substring(e.end) : name).isEmpty());
			}
		});
		folderViewer.addFilter(new ViewerFilter()
		{
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{			
				if (element instanceof IContainer)
				{
					return true;
				} else if (element instanceof IFile) {
					if (((IFile) element).getName().endsWith("." + fileExtension))
						return true;
				}
				return false;
			}
		});
		folderViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				Object element = selection.getFirstElement();
				if (element instanceof IFile)
					fileNameText.setText(((IFile) element).getName());
			}
		});
	}
	
	@Override
	protected void okPressed()
	{
		filePath = null;
		StructuredSelection selection = (StructuredSelection) folderViewer.getSelection();
		// With nothing selected the file goes into the workspace root, the tree's input.
		Object element = selection.isEmpty() ? folderViewer.getInput() : selection.getFirstElement();
		if (element instanceof IResource)
		{
			// Takes the location in the file system of the selected folder, or of the selected
			// file's folder, and appends the typed name, with the extension when it lacks it.
			IResource folder = element instanceof IFile ? ((IFile) element).getParent() : (IResource) element;
			String path = folder.getLocationURI().getPath() + "/" + fileNameText.getText();
			if (!path.endsWith("." + fileExtension))
				path = path + "." + fileExtension;
			filePath = path;
		}
		super.okPressed();
	}
	
	public String getNewFilePath()
	{
		return this.filePath;
	}
	
	/**
	 * Open a CreateNewWorkspaceFileDialog
	 * 
	 * @param fileExtension - the extension of the file to create
	 * @return - the path of the new file or null if none was chosen
	 */
	public static String openDialog(String fileExtension)
	{
		CreateNewWorkspaceFileDialog dialog = new CreateNewWorkspaceFileDialog(Display.getDefault().getActiveShell(), fileExtension);
		dialog.open();
		return dialog.getNewFilePath();
	}
}
