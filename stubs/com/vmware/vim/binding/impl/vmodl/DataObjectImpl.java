// Stand-in for the VMOMI base of binding data objects: equality, hash code and text go by the public fields.
package com.vmware.vim.binding.impl.vmodl;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataObjectImpl implements Serializable {

   private static final long serialVersionUID = 1L;

   private List<Field> publicFields() {
      List<Field> fields = new ArrayList<Field>();
      for (Field field : getClass().getFields()) {
         if (!Modifier.isStatic(field.getModifiers())) {
            fields.add(field);
         }
      }
      return fields;
   }

   private Object[] fieldValues() {
      List<Field> fields = publicFields();
      Object[] values = new Object[fields.size()];
      try {
         for (int i = 0; i < values.length; i++) {
            values[i] = fields.get(i).get(this);
         }
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
      return values;
   }

   @Override
   public boolean equals(Object other) {
      return other != null && other.getClass() == getClass()
            && Arrays.deepEquals(fieldValues(), ((DataObjectImpl) other).fieldValues());
   }

   @Override
   public int hashCode() {
      return Arrays.deepHashCode(fieldValues());
   }

   @Override
   public String toString() {
      List<Field> fields = publicFields();
      Object[] values = fieldValues();
      StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
      for (int i = 0; i < values.length; i++) {
         String value = Arrays.deepToString(new Object[] {values[i]});
         text.append(i == 0 ? "" : ", ").append(fields.get(i).getName()).append('=')
               .append(value, 1, value.length() - 1);
      }
      return text.append('}').toString();
   }
}
