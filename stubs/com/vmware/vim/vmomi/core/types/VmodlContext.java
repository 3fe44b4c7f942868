// Stand-in for the VMOMI type context: records the loaded vmodl packages; clients need it loaded first.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VmodlContext {

   private static VmodlContext _context;

   private final Set<String> _packages;

   private VmodlContext(Set<String> packages) {
      _packages = packages;
   }

   public static synchronized VmodlContext initContext(String[] packages) {
      if (_context != null) {
         throw new VmodlAlreadyLoadedException("Vmodl packages already loaded: " + _context._packages);
      }
      _context = new VmodlContext(new HashSet<String>(Arrays.asList(packages)));
      return _context;
   }

   public static synchronized VmodlContext getContext() {
      if (_context == null) {
         throw new IllegalStateException("The VmodlContext is not initialized");
      }
      return _context;
   }
}
