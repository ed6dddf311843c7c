/*
 * Acts as the deferred workbench adapter for a partition, so the tree can fetch the partition's
 * memory objects in a background job. fetchDeferredChildren registers the job's element collector
 * for each of the partition's objects in the port's FlashObjectsManager. It then queues those
 * objects for request and starts the next request, so the collector is fed later as objects
 * arrive.
 */
package com.syroto.tm.ui.memory.object;

import com.syroto.tm.hlservices.flashobject.IPartitionBean;
import com.syroto.tm.hlservices.flashobject.MemValue;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;

public class RemotePartition implements IDeferredWorkbenchAdapter {

    private IPartitionBean partition;

    public RemotePartition() {
    }

    @Override
    public Object[] getChildren(Object o) {
        if (o instanceof IPartitionBean) {
            // Remembers the last partition asked for; getChildren returns its objects as they
            // stand, without fetching.
            partition = (IPartitionBean) o;
            return partition.getOpenATObjects().toArray();
        }
        return null;
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
        return null;
    }

    @Override
    public String getLabel(Object o) {
        if (o instanceof IPartitionBean) {
            IPartitionBean partition = (IPartitionBean) o;
            return partition.getName();
        }
        return null;
    }

    @Override
    public Object getParent(Object o) {
        return null;
    }

    @Override
    public void fetchDeferredChildren(Object object, IElementCollector elementCollector, IProgressMonitor monitor) {
        IPartitionBean partition = (IPartitionBean) object;
        FlashObjectsManager objectsManager = FlashObjectsManager.getInstance(partition.getPortId());
        Collection<MemValue> openATObjects = partition.getOpenATObjects();
        // The collectors map and the request queue are updated under the same lock, so each object
        // queued here already has its collector when requestNextObject is called outside the lock.
        synchronized(objectsManager.collectors){
        for (MemValue memValue : openATObjects) {
            objectsManager.collectors.remove(memValue);
            objectsManager.collectors.put(memValue,elementCollector);
        }
        // The objects are appended to the request queue, so a fetch started for another partition
        // keeps its pending objects.
        objectsManager.objectsToRequest.addAll(partition.getOpenATObjects());
        }
        objectsManager.requestNextObject();
        
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public ISchedulingRule getRule(Object object) {
        // No scheduling rule, so fetch jobs for several partitions are not kept from running
        // together.
        return null;
    }
}
