// Stand-in for the platform's query constraint: the objects it selects from a data service.
package com.vmware.vise.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;

import java.util.Set;

public interface Constraint {

   Set<ManagedObjectReference> select(DataService dataService);
}
