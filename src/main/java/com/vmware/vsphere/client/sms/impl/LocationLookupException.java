package com.vmware.vsphere.client.sms.impl;

/**
 * Exception to be thrown when object's location in the tree cannot
 * be established
 */
public class LocationLookupException extends Exception {
   /**
    * Default serial version UID
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * Wraps the underlying failure that kept the location from being determined.
    */
   public LocationLookupException(Throwable cause) {
      super(cause);
   }
   
   /**
    * Used when there is no underlying exception, only an explanation.
    */
   public LocationLookupException(String message) {
      super(message);
   }
}
