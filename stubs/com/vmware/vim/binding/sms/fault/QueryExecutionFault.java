// Stand-in for the SMS binding fault QueryExecutionFault.
package com.vmware.vim.binding.sms.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class QueryExecutionFault extends MethodFault {

   private static final long serialVersionUID = 1L;
}
