// Stand-in for the SMS binding's info of a VASA provider.
package com.vmware.vim.binding.sms.provider;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class VasaProviderInfo extends ProviderInfo {

   private static final long serialVersionUID = 1L;

   public enum Type {
      PERSISTENCE
   }

   public enum Category {
      internal, external
   }

   public enum VasaProviderStatus {
      online, offline
   }

   public static class RelatedStorageArray extends DataObjectImpl {

      private static final long serialVersionUID = 1L;

      public String arrayId;

      public Boolean active;
   }

   public String url;

   /**
    * Base64 DER text of the provider certificate as SMS last read it.
    */
   public String certificate;

   public String status;

   public String vasaVersion;

   public String lastSyncTime;

   public boolean arrayIndependentProvider;

   public String type;

   public String category;

   public RelatedStorageArray[] relatedStorageArray;
}
