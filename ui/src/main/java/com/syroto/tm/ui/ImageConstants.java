package com.syroto.tm.ui;

/**
 * Paths relative to this plug-in's root, passed to Activator.getImage and getImageDescriptor. Each
 * value is a registry key as well as a file path, so two constants must not share a value for
 * different images. Renaming or moving an icon file requires updating its constant here, otherwise
 * the image lookup yields no image at runtime. The values are not localized, hence the NON-NLS
 * markers. Constants are shared by all views of this plug-in.
 */
public interface ImageConstants{

	/** add comment icon. */
	public static final String ADD_COMMENT = "icons/addComment.png"; //$NON-NLS-1$
	
	/** add marker icon. */
	public static final String ADD_MARKER = "icons/addMarker.png"; //$NON-NLS-1$
	
	/** configure icon. */
	public static final String CONFIGURE = "icons/configure.png"; //$NON-NLS-1$
		
	/** search marker icon. */
	public static final String SEARCH_MARKER = "icons/searchMarker.png"; //$NON-NLS-1$
	
	/** time icon. */
	public static final String TIME = "icons/time.png"; //$NON-NLS-1$
	
	/** comment icon. */
	public static final String COMMENT = "icons/comment.png"; //$NON-NLS-1$
	
	/** PROD MODE icon. */
	public static final String PROD_MODE = "icons/ProdMode.png"; //$NON-NLS-1$

	/** DEV MODE icon */
	public static final String DEV_MODE = "icons/DevMode.png"; //$NON-NLS-1$

	/** Refresh icon */
	public static final String REFRESH = "icons/refresh.gif"; //$NON-NLS-1$
	
	/** Reset icon */
	public static final String RESET = "icons/reset.gif"; //$NON-NLS-1$
	
	/** Open view icon */
	public static final String OPEN_VIEW = "icons/openView.gif"; //$NON-NLS-1$
	
	/** Heap view icon */
	public static final String HEAP_VIEW = "icons/heap.png"; //$NON-NLS-1$
	
	/** Backtraces view icon */
	public static final String BACKTRACES = "icons/backtraces.png"; //$NON-NLS-1$
	
	/** Memory access icon */
	public static final String MEM_ACCESS = "icons/ram.png"; //$NON-NLS-1$
	
	/** Objects icon */
	public static final String OBJETS = "icons/object.png"; //$NON-NLS-1$
	
	/** Info view icon */
	public static final String INFO_VIEW = "icons/targetInfoOn.png"; //$NON-NLS-1$
	
	/** Traces view icon */
	public static final String TRACES_VIEW = "icons/tracesOn.png"; //$NON-NLS-1$
	
	/** Traces recording icon */
	public static final String TRACES_RECORDING = "icons/tracesRecording.png"; //$NON-NLS-1$
	
	/** Traces stop icon */
	public static final String TRACES_STOP = "icons/tracesStop.png"; //$NON-NLS-1$

	/** Checked icon */
	public static final String CHECKED = "icons/checked.gif"; //$NON-NLS-1$

	/** Unchecked icon */
	public static final String UNCHECKED = "icons/unchecked.gif"; //$NON-NLS-1$

	/** Partially checked icon */
	public static final String PARTIALLY_CHECKED = "icons/partiallychecked.png"; //$NON-NLS-1$

	/** Connect icon */
	public static final String CONNECT = "icons/connect.png"; //$NON-NLS-1$

	/** Disconnect icon */
	public static final String DISCONNECT = "icons/disconnect.png"; //$NON-NLS-1$

	/** Filter icon */
	public static final String FILTER = "icons/filter.gif"; //$NON-NLS-1$

	/** Scroll lock icon */
	public static final String SCROLL_LOCK = "icons/scrollLock.gif"; //$NON-NLS-1$

	/** Clear icon */
	public static final String CLEAR = "icons/clear.gif"; //$NON-NLS-1$
	
	/** Delete icon */
	public static final String DELETE = "icons/delete.gif"; //$NON-NLS-1$

	/** Waiting icon */
	public static final String WAITING = "icons/waiting.gif"; //$NON-NLS-1$
	
	/** download icon */
	public static final String DOWNLOAD = "icons/download.gif"; //$NON-NLS-1$
	
	/** Stop icon */
	public static final String STOP = "icons/halt.png"; //$NON-NLS-1$
	
	/** Info icon */
	public static final String INFO = "icons/info.png"; //$NON-NLS-1$
	
	/** OK status icon */
	public static final String OK_STATUS = "icons/ok_status.gif"; //$NON-NLS-1$
	
	/** Shell icon */
	public static final String SHELL = "icons/shell.png"; //$NON-NLS-1$
	
	/** Access path icon */
	public static final String SOURCE_ACCESS = "icons/access_source_code.gif"; //$NON-NLS-1$
	
	/** Save log icon */
	public static final String SAVE_LOG = "icons/save_log.gif"; //$NON-NLS-1$

	/** New log file icon */
	public static final String NEW_LOG_FILE = "icons/new_log_file.gif"; //$NON-NLS-1$

	/** Save log disabled icon */
	public static final String SAVE_LOG_DIS = "icons/save_log_dis.gif"; //$NON-NLS-1$
	
	/** Dev decorator */
	public static final String DEV_DECORATOR = "icons/dev_deco.gif"; //$NON-NLS-1$

	/** Prod decorator */
	public static final String PROD_DECORATOR = "icons/prod_deco.gif"; //$NON-NLS-1$

	/** Run program icon */
	public static final String APP_START = "icons/appStart.gif"; //$NON-NLS-1$
	
	/** Stop program icon */
	public static final String APP_STOP = "icons/appStop.gif"; //$NON-NLS-1$
	
	/** Write icon */
	public static final String WRITE = "icons/write_obj.gif"; //$NON-NLS-1$
}
