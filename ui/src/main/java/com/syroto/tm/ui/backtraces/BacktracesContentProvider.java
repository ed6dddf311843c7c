/*
 * Builds a two-level tree in which the roots come from the viewer input through
 * ArrayContentProvider's getElements, and each IBacktraceBean root expands into its list of
 * backtrace strings. inputChanged records the input so that getParent can later search those roots
 * for the bean that owns a given string.
 */
package com.syroto.tm.ui.backtraces;

import com.syroto.tm.hlservices.backtraces.IBacktraceBean;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the Backtraces.
 */
public class BacktracesContentProvider extends ArrayContentProvider implements ITreeContentProvider {

    /** Input model. */
    private Object input;


    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object
     * )
     */
    @Override
    public Object[] getChildren(Object parentElement) {
        // Only beans have children, so backtrace strings are leaves and any other element falls
        // through to null.
        if (parentElement instanceof IBacktraceBean) {

            // get the real model object
            IBacktraceBean backtrace = (IBacktraceBean) parentElement;

            // retrieve backtraces
            List<String> children = backtrace.getBacktraces();

            // return them
            if (children != null) {
                return children.toArray();
            }
        }

        // Also reached when a bean's list is null, even though hasChildren still reports true for
        // that bean.
        return null;
    }


    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    @Override
    public Object getParent(Object element) {
        if (element instanceof String) {
            for (Object rootElement : getElements(input)) {
                if (rootElement instanceof IBacktraceBean) {
                    IBacktraceBean backtrace = (IBacktraceBean) rootElement;
                    List<String> children = backtrace.getBacktraces();
                    if (children == null) {
                        continue;
                    }
                    for (String child : children) {
                        // Identity rather than equals, so identical text appearing in two beans
                        // resolves to the bean holding this exact String instance; a string found
                        // in no bean yields null.
                        if (child == element) {
                            return backtrace;
                        }
                    }
                }
            }
        }

        return null;
    }


    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    @Override
    public boolean hasChildren(Object element) {
        return (element instanceof IBacktraceBean);
    }


    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers
     * .Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // getParent searches this stored input, so it relies on this having run first.
        input = newInput;
    }
}
