// Stand-in for the vim binding's ServiceInstance; the plug-in uses only its type name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface ServiceInstance extends ManagedObject {
}
