// Stand-in for the platform's data service over the VC inventory (lab.Inventory serves it).
package com.vmware.vise.data.query;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collection;

public interface DataService {

   ResultSet getData(QuerySpec querySpec);

   Collection<ManagedObjectReference> getObjects(String type);

   Collection<ManagedObjectReference> getRelated(ManagedObjectReference object, String relation);

   Object getProperty(ManagedObjectReference object, String property);
}
