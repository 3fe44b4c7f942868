// Stand-in for the VMOMI managed object: the binding's managed objects are interfaces the client stand-in serves.
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
}
