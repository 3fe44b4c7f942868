// Stand-in for the vim binding's Datacenter; the plug-in uses only its type name.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface Datacenter extends ManagedObject {
}
