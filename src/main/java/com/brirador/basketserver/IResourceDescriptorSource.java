package com.brirador.basketserver;

import com.aldavio.clientstartup.ResourceDescriptor;

import java.util.List;

/**
 * Objects implementing this interface can serve as data sources to a ResourceDescriptorTableModel.
 */
public interface IResourceDescriptorSource
{
	public List<ResourceDescriptor> obtainResourceDescriptors(String userName, String allocator);
}
