// Stand-in for the SMS binding's task info: its state, and the result or the fault it ended with.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.MethodFault;

public class TaskInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public enum State {
      running, success, error
   }

   public String state;

   public Object result;

   public MethodFault error;
}
