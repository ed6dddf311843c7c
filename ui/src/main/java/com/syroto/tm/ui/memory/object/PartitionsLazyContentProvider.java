/*
 * Supplies a JFace tree with partitions as roots and their memory values as children, fetching
 * unpopulated partitions in the background. inputChanged copies the input collection into a list
 * that getParent searches, and creates a DeferredTreeContentManager for the tree viewer.
 * getChildren answers from a partition's own objects once it is populated, and otherwise hands the
 * partition to that manager. hasChildren marks every partition with a positive size as expandable,
 * so the tree asks for its children when the partition is expanded.
 */
package com.syroto.tm.ui.memory.object;

import com.syroto.tm.hlservices.flashobject.IPartitionBean;
import com.syroto.tm.hlservices.flashobject.MemValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.progress.DeferredTreeContentManager;

public class PartitionsLazyContentProvider implements ITreeContentProvider {

    private List<IPartitionBean> partitions = new ArrayList<IPartitionBean>();
    /**
     * Created once, for the first AbstractTreeViewer this provider is attached to. It stays null
     * for other viewer types, and then unpopulated partitions get no children.
     */
    private DeferredTreeContentManager manager = null;

    public PartitionsLazyContentProvider() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Each input replaces the partitions that getParent searches.
        partitions.clear();
        if (null != newInput) {
            partitions.addAll((Collection<IPartitionBean>) newInput);
        }
        if (viewer instanceof AbstractTreeViewer) {
            if (null == manager) {
                manager = new DeferredTreeContentManager((AbstractTreeViewer) viewer);
            }
        }
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        Object[] children = null;
        if (parentElement instanceof IPartitionBean) {
            IPartitionBean currentPartition = (IPartitionBean) parentElement;
            // A partition of size zero skips this branch and, like an unpopulated one, goes to the
            // deferred manager.
            if (0 < currentPartition.getSize() && currentPartition.isPopulated()) {
                // partition already fetched
                return currentPartition.getOpenATObjects().toArray();
            }
            // partition needs to be fetched
            if (null != manager) {
                // The manager returns null when the element has no deferred adapter. Otherwise it
                // starts a background fetch and returns a pending placeholder, and the real
                // children are added to the tree as they arrive.
                children = manager.getChildren(parentElement);
                if (null != children) {
                    return children;
                }
            }
        } else if (parentElement instanceof Collection<?>) {
            Collection<MemValue> partitions = (Collection<MemValue>) parentElement;
            return partitions.toArray();
        }
        return children;
    }

    @Override
    public Object getParent(Object element) {
        if(element instanceof MemValue){
            for (IPartitionBean rootElement : partitions) {
                IPartitionBean currentPartition = rootElement;
                for (MemValue child : currentPartition.getOpenATObjects()) {
                    // Matched by identity, so an equal but distinct MemValue instance has no
                    // parent.
                    if(child == element){
                        // an element of this partition
                        return currentPartition;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof IPartitionBean) {
            IPartitionBean partition = (IPartitionBean) element;
            if (0 < partition.getSize()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
