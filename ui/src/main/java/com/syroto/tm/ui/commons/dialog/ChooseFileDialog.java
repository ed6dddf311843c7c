/*
 * Asks the user for one file with a given extension, typed into a combo or picked through a native
 * file dialog or a workspace browser, and returns its path. Every static openDialog overload ends
 * in the one taking a path string and a style, which builds the dialog, opens it and reads
 * selectedFile; only okPressed sets that field, so cancelling yields null. The combo lists a
 * history of paths that the constructor reads from the plugin preference store and okPressed
 * writes back, keyed by the lower-cased extension. A modify listener on the combo enables OK, and
 * createButtonBar fires it once so the button is right from the first display.
 */
package com.syroto.tm.ui.commons.dialog;

import com.syroto.tm.ui.Activator;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.internal.ide.dialogs.IDEResourceInfoUtils;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ChooseFileDialog extends TitleAreaDialog {

	/**
	 * Joins the history entries into one preference value in okPressed, and the constructor splits
	 * that value back into entries.
	 */
	private static final String STRING_SEPARATOR_IN_PREFERENCES = "§§§"; //$NON-NLS-1$
	
	/**
	 * The prefix for all preference names for files
	 */
	private static final String PREFERENCE_BUFFER_PREFIX = "TMChooseFileDialog."; //$NON-NLS-1$

	/**
	 * The maximal size for the history buffer
	 */
	private static final int HISTORY_SIZE = 10;
	
	private ComboViewer fileComboViewer;
	
	private String fileExtension = null;
	
	/**
	 * Path history, most recent first; in memory it may grow past HISTORY_SIZE, but okPressed
	 * stores only the first HISTORY_SIZE entries.
	 */
	private LinkedList<String> buffer = null;
	
	/**
	 * Text of the combo at the moment OK was pressed; it stays null on cancel, which openDialog
	 * turns into a null result.
	 */
	private String selectedFile = null;
	
	/**
	 * Path of an existing file ending in the extension, or null; the constructor checks it and
	 * puts it at the top of the history.
	 */
	private String defaultPath = null;
	
	private int style;
	
    // File Info
    private Label fileSizeLabel;
    private Label fileLastModified;
    

    /**
     * Style flag SWT.OPEN means the file must already exist: it gates the OK button and picks the
     * existing-file workspace browser. The default style used by openDialog is SWT.OPEN.
     */
    private ChooseFileDialog(Shell parentShell, String fileExtension, String defaultPath, int style){
    	super(parentShell);
    	//Protect against this preference to lead to an unexpected behavior against the default
    	if (defaultPath != null) {
    		// For extension "xml", a path ending in "b.XML" passes this check, while one ending in
    		// "b.xml.bak" throws.
    		if (! StringUtils.endsWithIgnoreCase(defaultPath, '.' + fileExtension)){
    			throw new IllegalArgumentException("If the given defaultPath is not null it must end with the file extension");
    		}
    		if (! new File(defaultPath).exists()){
    			throw new IllegalArgumentException("If the given defaultPath is not null it must be an existing file");
    		}
    	}
    	this.fileExtension = fileExtension;
    	this.defaultPath = defaultPath;
    	this.style = style;
		// The key uses the lower-cased extension, so "XML" and "xml" both read
		// "TMChooseFileDialog.xml" and share one history.
		String storedHistory = Activator.getDefault().getPreferenceStore().getString(PREFERENCE_BUFFER_PREFIX + fileExtension.toLowerCase());
		String[] splitArray = StringUtils.split(storedHistory, STRING_SEPARATOR_IN_PREFERENCES); 
		//No history has been saved, avoiding crashing
		buffer = new LinkedList<String>(Arrays.asList(splitArray));
		
    	if (defaultPath != null){
    		//If the defaultPath is already in the history, remove it
    		buffer.remove(defaultPath);
    		//Then the default path is added in top of the history
    		buffer.addFirst(defaultPath);
    	}
    }
	
    @Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Choose the " + fileExtension.toUpperCase() + " file");
	}
	
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		setTitle("Choose your " + fileExtension.toUpperCase() + " file");
		setMessage("Please select the " + fileExtension.toUpperCase()+ " file either in the workspace or in the file system");
		if (this.getTitleImageLabel() != null){
            this.getTitleImageLabel().setVisible(false);
        }
		createWorkspaceBrowseRow(composite);
		createFileInfoComposite(composite);
		return composite;
	}
	
	private void createWorkspaceBrowseRow(Composite parent)
	{
		Composite panel = new Composite(parent, SWT.NONE);
		// Four columns, filled in order: label, combo, Filesystem button, Workspace button.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = convertVerticalDLUsToPixels(7);
		layout.marginWidth = convertHorizontalDLUsToPixels(7);
		layout.verticalSpacing = convertVerticalDLUsToPixels(4);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
		panel.setLayout(layout);
		panel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		panel.setFont(parent.getFont());

		Label label = new Label(panel, SWT.NONE);
		label.setText(fileExtension.toUpperCase() + " file:"); //$NON-NLS-1$
		fileComboViewer = new ComboViewer(panel, SWT.DROP_DOWN | SWT.BORDER | SWT.LEFT);	
		fileComboViewer.getCombo().setFocus();
		fileComboViewer.getCombo().setLayoutData(	new GridData(400, SWT.DEFAULT));
		// OK is enabled only when the typed name ends with the extension, case-insensitively, and,
		// with flag SWT.OPEN, the file exists. The listener can fire before the button bar exists,
		// hence the null and disposed check; createButtonBar runs it once the OK button exists.
		fileComboViewer.getCombo().addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				Button okButton = getButton(IDialogConstants.OK_ID);
				if (okButton == null || okButton.isDisposed()){
					return;
				}
				File file = new File(fileComboViewer.getCombo().getText());
				boolean enableOk = StringUtils.endsWithIgnoreCase(file.getName(), '.' + fileExtension);
				// When opening an existing file, the file must exist
				if (( style & SWT.OPEN) != 0){
					enableOk = enableOk && file.exists();
		        }
				okButton.setEnabled(enableOk);
			}
		});
		
		
		fileComboViewer.setContentProvider(new ArrayContentProvider());
		
		// The combo shows the history list itself in its order, so its first entry is the most
		// recent path.
		fileComboViewer.setInput(buffer);

		if (this.defaultPath != null){				
			// After the constructor, defaultPath is at the head of buffer, so this selects the
			// first entry of the combo.
			fileComboViewer.setSelection(new StructuredSelection(defaultPath));
		}

		Button fileSystemButton = new Button(panel, SWT.PUSH);
		fileSystemButton.setText("Filesystem"); //$NON-NLS-1$

		setButtonLayoutData(fileSystemButton);
		GridData data = (GridData) fileSystemButton.getLayoutData();
		data.horizontalAlignment = GridData.HORIZONTAL_ALIGN_END;
		fileSystemButton.setLayoutData(data);
		fileSystemButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(getShell(), SWT.SHEET);
				String[] files = new String[1];
				// A filter such as "*.xml" makes the native dialog show only files of the
				// extension by default.
				files[0] = "*." + fileExtension;
				dialog.setFilterExtensions(files);
				// The filter path is the default file's folder; it is null when there is no
				// default.
				dialog.setFilterPath(defaultPath == null ? null : new File(defaultPath).getParent());
				String chosenPath = dialog.open();
				if (chosenPath != null){
					String filePath = TextProcessor.process(chosenPath);
					// The extension is appended when missing, so a name typed in the native dialog
					// still passes the OK check. Like the one on the combo, this check ignores
					// case, so "a.XML" stays as it is.
					if ( ! StringUtils.endsWithIgnoreCase(filePath, "." + fileExtension)){
						filePath = filePath + "." + fileExtension;
					}
					// Setting the text fires the combo's modify listener, so OK is checked again
					// for the new path.
					fileComboViewer.getCombo().setText(filePath);
					refreshFileInfo();
				}
			}
		});
				
		Button workspaceButton = new Button(panel, SWT.PUSH);
		workspaceButton.setText("Workspace"); //$NON-NLS-1$

		setButtonLayoutData(workspaceButton);
		data = (GridData) workspaceButton.getLayoutData();
		data.horizontalAlignment = GridData.HORIZONTAL_ALIGN_END;
		workspaceButton.setLayoutData(data);
		workspaceButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With SWT.OPEN the workspace tree lists existing files; otherwise
				// CreateNewWorkspaceFileDialog asks for a folder and a new file name.
				if (( style & SWT.OPEN) != 0){
					openWorkspaceExistingFileDialog();					
		        } else {
		        	openWokspaceNewFileDialog();
		        }
			}
		});
		
	}
	
	private void createFileInfoComposite(Composite parent)
	{
         Composite fileInfoComposite = new Composite(parent, SWT.NONE);
		 GridLayoutFactory.fillDefaults().numColumns(2).extendedMargins(10, 0, 0, 0).spacing(5, 1).applyTo(fileInfoComposite);
		 GridDataFactory.fillDefaults().grab(true, false).applyTo(fileInfoComposite);	
		 
         Label fileSizeLabelTitle = new Label(fileInfoComposite, SWT.NONE);
         fileSizeLabelTitle.setText("Size: ");

         fileSizeLabel = new Label(fileInfoComposite, SWT.NONE);

         Label fileLastModifiedTitle = new Label(fileInfoComposite, SWT.NONE);
         fileLastModifiedTitle.setText("Last modified:");

         fileLastModified = new Label(fileInfoComposite, SWT.NONE);

         // Only a selection from the drop-down refreshes the labels; typing does not, so each
         // browse handler calls refreshFileInfo itself after setting the text.
         this.fileComboViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				refreshFileInfo();
			}
		});
	}
	
    /**
     * Reads the file named by the combo's text: the size in whole kB by integer division, so 1536
     * bytes show as 1 kB, and the modification time through Date.toString; for a path that does
     * not exist File reports 0 for both.
     */
    private void refreshFileInfo(){
    	 File file = new File(this.fileComboViewer.getCombo().getText());
         if (file != null){
        	 fileSizeLabel.setText(String.valueOf(file.length()/1024L) + " kB");
        	 fileLastModified.setText(new Date(file.lastModified()).toString());		            
        	 // Lays the info panel out again so the labels widen to fit text that may be longer
        	 // than before.
        	 fileSizeLabel.getParent().layout();
         }
    	
    }

	/**
	 * Puts the path returned by CreateNewWorkspaceFileDialog into the combo; a null return leaves
	 * the combo unchanged.
	 */
	private void openWokspaceNewFileDialog()
	{
		String filepath = CreateNewWorkspaceFileDialog.openDialog(fileExtension);
		if (filepath != null){
			fileComboViewer.getCombo().setText(filepath);
			refreshFileInfo();
		}
	}

	/**
	 * Browses the workspace for an existing file: the tree shows only resources under which
	 * getFirstMatching finds a file of the extension, the validator accepts a single file and
	 * shows its size and time, and OK copies that file's absolute file-system location into the
	 * combo.
	 */
	private void openWorkspaceExistingFileDialog()
	{
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(),
				new WorkbenchLabelProvider(), new WorkbenchContentProvider())
		{

			protected TreeViewer createTreeViewer(Composite parent)
			{
				return super.createTreeViewer(parent);
			}

			protected void updateStatus(IStatus status)
			{
				super.updateStatus(status);
				// Lays the dialog out again after each status change, since the validator's OK
				// message spans three lines.
				buttonBar.getParent().layout();
			}
		};
		dialog.addFilter(new ViewerFilter()
		{
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				if (element instanceof IResource)
				{
					// A folder stays visible only if some file of the extension lies somewhere
					// beneath it, which walks its subtree each time the filter is asked.
					if (getFirstMatching((IResource) element) != null)
						return true;
					else
						return false;
				}
				return false;
			}
		});
		dialog.setValidator(new ISelectionStatusValidator()
		{
			public IStatus validate(Object[] selection)
			{
				if (selection.length == 0)
				{
					return new Status(IStatus.ERROR, "com.syroto.tm.ui", "You must select a file");
				}

				if (selection[0] instanceof IFile)
				{
					IFile file = (IFile) selection[0];
					String size = IDEResourceInfoUtils.getSizeString(file);
					Date lastModification = new Date(file.getLocalTimeStamp());
					return new Status(IStatus.OK, "com.syroto.tm.ui", "Selected file: " + "   " + file.getName()
							+ '\n' + "Size:\t          " + size + '\n' + "Last modified: " + lastModification);
				} else
				{
					return new Status(IStatus.ERROR, "com.syroto.tm.ui", "You must select a file instead of a folder");
				}
			}
		});
		dialog.setTitle("Choose your ." + fileExtension.toUpperCase() + " file");
		dialog.setMessage("Choose your ." + fileExtension.toUpperCase() + " file");
		dialog.setHelpAvailable(false);
		dialog.setEmptyListMessage("No " + fileExtension.toUpperCase() + " file found in the workspace");
		dialog.setAllowMultiple(false);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		dialog.setInput(root);

		IFile defaultIFile = null;
		if (defaultPath != null){				
			// getFileForLocation maps the file-system path to a workspace file, or gives null when
			// the path lies outside the workspace; in that case the first matching file found
			// depth-first is preselected.
			IPath defaultIPath = Path.fromOSString(defaultPath);
			defaultIFile = root.getFileForLocation(defaultIPath);
		}
		if (defaultIFile == null){
			defaultIFile = getFirstMatching(root);
		}
		if (defaultIFile != null){
			dialog.setInitialSelection(defaultIFile);
		}

		int result = dialog.open();

		if (result == Window.OK)
		{
			// The validator returns an error status unless the selection starts with a file, so OK
			// only returns here with an IFile.
			IFile chosenFile = (IFile) dialog.getFirstResult();
			fileComboViewer.getCombo().setText(chosenFile.getRawLocation().toFile().getAbsolutePath());
			refreshFileInfo();
		}
	}

	/**
	 * Depth-first search in the order members() returns: a file matches when its extension equals
	 * fileExtension ignoring case (a file with no extension never matches), a container returns
	 * its first matching descendant, and anything else, or a container whose members cannot be
	 * read, gives null.
	 */
	private IFile getFirstMatching(IResource resource)
	{
		try
		{
			if (resource instanceof IFile)
			{
				IFile file = (IFile) resource;
					if (fileExtension.equalsIgnoreCase(file.getFileExtension()))
						return file;
					else
						return null;
			} else if (resource instanceof IContainer)
			{
				IContainer container = (IContainer) resource;
				for (IResource child : container.members())
				{
					IFile matchedFile = getFirstMatching(child);
					if (matchedFile != null)
						return matchedFile;
				}
				return null;
			} else
				return null;
		} catch (CoreException e)
		{
			return null;
		}
	}
    
    public static File openDialog(String fileExtension) {
    	return openDialog(fileExtension, (String)null);
    }
    
    /**
     * An IFile default becomes its raw file-system location and a File default its absolute path;
     * a null default means no default path.
     */
    public static File openDialog(String fileExtension, IFile defaultPath) {
    	if (defaultPath != null){
    		return openDialog(fileExtension, defaultPath.getRawLocation().toFile());
    	} else {
    		return openDialog(fileExtension);
    	}
    }
    
    public static File openDialog(String fileExtension, File defaultPath) {
    	if (defaultPath != null){
    		return openDialog(fileExtension, defaultPath.getAbsolutePath());
    	} else {
    		return openDialog(fileExtension);
    	}
    }
    
    /**
     * By default (SWT.OPEN) the chosen file must exist.
     */
    public static File openDialog(String fileExtension, String defaultPath) {
    	return openDialog(fileExtension, defaultPath, SWT.OPEN);
    }
     
    public static File openDialog(String fileExtension, String defaultPath, int style) {
    	ChooseFileDialog dialog = new ChooseFileDialog(Display.getDefault().getActiveShell(), fileExtension, defaultPath, style);
        // The return code of open() is not checked; selectedFile alone tells OK from cancel.
        dialog.open();
        String selectedFile = dialog.selectedFile;
        return selectedFile == null ? null : new File(selectedFile);
    }
    
    public static String openDialog(String fileExtension, int style) {
    	// Gives the chosen file's absolute path as a string, or null on cancel, with no default
    	// file.
    	File returnedFile = openDialog(fileExtension, null, style);
    	if(returnedFile != null) {
    		return returnedFile.getAbsolutePath();
    	} else {
    		return null;
    	}
    }

	@Override
	protected Control createButtonBar(Composite parent) {
		Control result = super.createButtonBar(parent);
		// OK follows the check on the combo's text from the start, so an empty name cannot be chosen.
		fileComboViewer.getCombo().notifyListeners(SWT.Modify, null);
		return result;
	}

	@Override
	protected void okPressed() {
    	selectedFile = this.fileComboViewer.getCombo().getText();
    	// Moves the chosen path to the head of the history, dropping an earlier copy; then at most
    	// HISTORY_SIZE entries are saved, so with 12 entries in buffer only the first 10 are
    	// joined and stored.
    	buffer.remove(selectedFile);
    	buffer.addFirst(selectedFile);
    	
    	String serializedBuffer = StringUtils.join(buffer.subList(0, Math.min(HISTORY_SIZE, buffer.size())), STRING_SEPARATOR_IN_PREFERENCES);
    	Activator.getDefault().getPreferenceStore().setValue(PREFERENCE_BUFFER_PREFIX + fileExtension.toLowerCase(), serializedBuffer);
    	
		super.okPressed();
	}

}
