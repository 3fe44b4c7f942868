// Stand-in for the platform's result of a mutation: the entity, the result and the fault.
package com.vmware.vise.core.model.mutation;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public class OperationResult {

   public ManagedObjectReference entity;

   public Object result;

   public MethodFault error;
}
