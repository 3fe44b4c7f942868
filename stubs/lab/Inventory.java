// Stand-in for the VC inventory behind the platform's DataService: objects with their properties
// and relations, loaded from the lab file.
package lab;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory implements DataService {

   private final Map<ManagedObjectReference, Map<String, Object>> _properties = new LinkedHashMap<>();

   private final Map<ManagedObjectReference, Map<String, List<ManagedObjectReference>>> _relations =
         new HashMap<>();

   void add(ManagedObjectReference object, Map<String, Object> properties,
         Map<String, List<ManagedObjectReference>> relations) {
      _properties.put(object, properties);
      _relations.put(object, relations);
   }

   public ResultSet getData(QuerySpec querySpec) {
      List<ResultItem> items = new ArrayList<>();
      for (ManagedObjectReference object : querySpec.constraint.select(this)) {
         ResultItem item = new ResultItem();
         item.resourceObject = object;
         item.properties = new PropertyValue[querySpec.properties.length];
         for (int i = 0; i < item.properties.length; i++) {
            item.properties[i] = new PropertyValue();
            item.properties[i].propertyName = querySpec.properties[i];
            item.properties[i].value = getProperty(object, querySpec.properties[i]);
         }
         items.add(item);
      }
      ResultSet resultSet = new ResultSet();
      resultSet.items = items.toArray(new ResultItem[0]);
      return resultSet;
   }

   public Collection<ManagedObjectReference> getObjects(String type) {
      List<ManagedObjectReference> objects = new ArrayList<>();
      for (ManagedObjectReference object : _properties.keySet()) {
         if (object.getType().equals(type)) {
            objects.add(object);
         }
      }
      return objects;
   }

   public Collection<ManagedObjectReference> getRelated(ManagedObjectReference object,
         String relation) {
      return _relations.getOrDefault(object, Collections.emptyMap())
            .getOrDefault(relation, Collections.emptyList());
   }

   public Object getProperty(ManagedObjectReference object, String property) {
      return _properties.getOrDefault(object, Collections.emptyMap()).get(property);
   }
}
