/*
 * Base for converters that share one AppListManager; convertAll maps a list through convert,
 * keeping its order and size.
 */
package com.torsazo.appstore.convert;

import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

public abstract class Converter<T, R>
{
   final AppListManager appState;

   public Converter(AppListManager appState)
   {
      // Fails at construction on a null manager, so subclasses use appState unchecked.
      this.appState = Preconditions.checkNotNull(appState, "appState cannot be null");
   }

   public abstract R convert(T from);


   public List<R> convertAll(List<T> list)
   {
      ArrayList<R> target = new ArrayList<R>(list.size());
      for (T t : list)
         target.add(convert(t));
      return target;
   }
}
