// Stand-in for the data service's query API, answered from the platform's DataService:
// select(properties).from(type).where(property, EQUAL, value).fetch(), where "@modelKey" is the
// object's own reference.
package com.vmware.cis.data.api;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QueryService {

   private static final String MODEL_KEY = "@modelKey";

   private final DataService _dataService;

   public QueryService(DataService dataService) {
      _dataService = dataService;
   }

   public Query select(String... properties) {
      return new Query(properties);
   }

   public class Query {
      private final String[] _properties;
      private String _type;
      private String _property;
      private Object _value;

      private Query(String[] properties) {
         _properties = properties;
      }

      public Query from(String type) {
         _type = type;
         return this;
      }

      /**
       * This stub ignores the operator and always tests equality, unlike the data service's query
       * builder, which applies the operator it is given.
       */
      public Query where(String property, PropertyPredicate.ComparisonOperator operator,
            Object value) {
         _property = property;
         _value = value;
         return this;
      }

      public ResultSet fetch() {
         List<ResourceItem> items = new ArrayList<>();
         for (ManagedObjectReference object : _dataService.getObjects(_type)) {
            if (_property == null || Objects.equals(read(object, _property), _value)) {
               Map<String, Object> values = new HashMap<>();
               for (String property : _properties) {
                  values.put(property, read(object, property));
               }
               items.add(new ResourceItem(values));
            }
         }
         return new ResultSet(items);
      }

      private Object read(ManagedObjectReference object, String property) {
         return MODEL_KEY.equals(property) ? object : _dataService.getProperty(object, property);
      }
   }
}
