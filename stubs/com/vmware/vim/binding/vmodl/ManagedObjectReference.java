// Stand-in for the VMOMI managed object reference: equal by type, value and server guid.
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;
import java.util.Objects;

public class ManagedObjectReference implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String type;
   private final String value;
   private final String serverGuid;

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference ref = (ManagedObjectReference) other;
      return Objects.equals(type, ref.type) && Objects.equals(value, ref.value)
            && Objects.equals(serverGuid, ref.serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value, serverGuid);
   }

   /**
    * Type:value, followed by @serverGuid where there is one.
    */
   @Override
   public String toString() {
      return type + ":" + value + (serverGuid == null ? "" : "@" + serverGuid);
   }
}
