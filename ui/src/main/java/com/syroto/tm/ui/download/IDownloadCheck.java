package com.syroto.tm.ui.download;

import com.syroto.tm.model.targetmanagement.ComputerPort;

import java.io.File;

/**
 * Interface associated check to be done on all dwl to be downloaded.
 */
public interface IDownloadCheck {

    /**
     * Returns false to refuse the download of dwlFile on the given port.
     */
    boolean check(ComputerPort port, File dwlFile);

    /**
     * The reason shown for the last refused check.
     */
    String getErrorMessage();
}
