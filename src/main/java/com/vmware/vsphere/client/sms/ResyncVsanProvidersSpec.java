/*
 * Data object wrapping a single resync specification; the field is marked optional, so callers may
 * leave it null.
 */
package com.vmware.vsphere.client.sms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sms.ResyncSpec;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class ResyncVsanProvidersSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   @optional
   public ResyncSpec resyncSpec;
}
