// Stand-in for the vim binding fault AlreadyExists.
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExists extends MethodFault {

   private static final long serialVersionUID = 1L;
}
