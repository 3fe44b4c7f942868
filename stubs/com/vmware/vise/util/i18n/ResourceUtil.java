// Stand-in for the platform's localized strings: a ResourceBundle through the given class loader.
package com.vmware.vise.util.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceUtil {

   public static String getString(String bundleName, String key, ClassLoader classLoader) {
      return ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader).getString(key);
   }
}
