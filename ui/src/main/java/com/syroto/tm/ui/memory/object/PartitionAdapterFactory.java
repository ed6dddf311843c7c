/*
 * Supplies an IDeferredWorkbenchAdapter by returning a new RemotePartition on each request,
 * without passing it the adaptable object. getAdapterList reports only IPartitionBean.
 */
package com.syroto.tm.ui.memory.object;

import com.syroto.tm.hlservices.flashobject.IPartitionBean;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;

/**
 * Adapts partitions to deferred workbench adapters.
 * 
 */
public class PartitionAdapterFactory implements IAdapterFactory {

    private static final Class[] types = new Class[] { IPartitionBean.class };

    public Class[] getAdapterList() {

        return types;
    }

    public Object getAdapter(final Object adaptableObject, Class adapterType) {

        // Any other adapter type yields null.
        if (IDeferredWorkbenchAdapter.class == adapterType) {
            Object o = new RemotePartition();
            if (o != null && o instanceof IDeferredWorkbenchAdapter) {
                return o;
            }
        }
        return null;
    }
}
