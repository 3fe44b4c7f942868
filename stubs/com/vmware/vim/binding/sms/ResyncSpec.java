// Stand-in for the SMS binding's spec of a Vsan providers resync.
package com.vmware.vim.binding.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ResyncSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
}
