// Stand-in for the platform's query helpers: constraints, query specs, and their answers.
package com.vmware.vise.data.query.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSet;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class QueryUtil {

   /**
    * The objects of the target type that the object reaches through the relation.
    */
   public static Constraint createConstraintForRelationship(ManagedObjectReference object,
         String relation, String targetType) {
      return dataService -> ofType(dataService.getRelated(object, relation), targetType);
   }

   /**
    * The objects of the target type that the objects of the other constraint reach through the
    * relation; relations are read from the objects they start at, either way.
    */
   public static Constraint createRelationalConstraint(String relation,
         Constraint constraintOnRelatedObject, Boolean hasInverseRelation, String targetType) {
      return dataService -> {
         Set<ManagedObjectReference> objects = new LinkedHashSet<>();
         for (ManagedObjectReference related : constraintOnRelatedObject.select(dataService)) {
            objects.addAll(ofType(dataService.getRelated(related, relation), targetType));
         }
         return objects;
      };
   }

   public static Constraint createPropertyConstraint(String targetType, String property,
         Comparator comparator, Object value) {
      return dataService -> {
         Set<ManagedObjectReference> objects = new LinkedHashSet<>();
         for (ManagedObjectReference object : dataService.getObjects(targetType)) {
            if (Objects.equals(dataService.getProperty(object, property), value)) {
               objects.add(object);
            }
         }
         return objects;
      };
   }

   /**
    * The objects that every constraint selects.
    */
   public static Constraint combineIntoSingleConstraint(Constraint[] constraints,
         Conjoiner conjoiner) {
      // The conjoiner argument is ignored in this stub and the selections are always intersected,
      // unlike the platform's helper, which builds one composite constraint joined by the given
      // conjoiner.
      return dataService -> {
         Set<ManagedObjectReference> objects = constraints[0].select(dataService);
         for (int i = 1; i < constraints.length; i++) {
            objects.retainAll(constraints[i].select(dataService));
         }
         return objects;
      };
   }

   public static QuerySpec buildQuerySpec(Constraint constraint, String[] properties) {
      QuerySpec querySpec = new QuerySpec();
      querySpec.constraint = constraint;
      querySpec.properties = properties;
      return querySpec;
   }

   public static ResultSet getData(DataService dataService, QuerySpec querySpec) {
      return dataService.getData(querySpec);
   }

   public static Object getProperty(DataService dataService, ManagedObjectReference object,
         String property) {
      return dataService.getProperty(object, property);
   }

   private static Set<ManagedObjectReference> ofType(Collection<ManagedObjectReference> objects,
         String type) {
      Set<ManagedObjectReference> found = new LinkedHashSet<>();
      for (ManagedObjectReference object : objects) {
         if (object.getType().equals(type)) {
            found.add(object);
         }
      }
      return found;
   }
}
