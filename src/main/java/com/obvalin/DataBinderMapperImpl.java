/*
 * Builds data-binding objects for two layouts, layout_addtional_info and layout_fleet_history,
 * from a layout resource id and the root view's tag. A layout resource id is first turned into a
 * small local number through INTERNAL_LAYOUT_ID_LOOKUP, and getDataBinder then checks the view tag
 * before constructing the matching binding class. getLayoutId runs the other way, from a tag
 * string back to a layout resource id. collectDependencies adds a further mapper for layouts this
 * one does not know.
 */
package com.obvalin;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obvalin.databinding.LayoutAddtionalInfoBindingImpl;
import com.obvalin.databinding.LayoutFleetHistoryBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_LAYOUTADDTIONALINFO = 1;

  private static final int LAYOUT_LAYOUTFLEETHISTORY = 2;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local numbers start at 1 and 0 means
   * the layout id does not belong here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_addtional_info, LAYOUT_LAYOUTADDTIONALINFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.layout_fleet_history, LAYOUT_LAYOUTFLEETHISTORY);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // An unknown layout id skips the switch and returns null, leaving the lookup to other mappers.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_LAYOUTADDTIONALINFO: {
          // The tag must match exactly, including the "_0" suffix; any other non-null tag throws
          // instead of falling back to null.
          if("layout/layout_addtional_info_0".equals(tag)) {
            return new LayoutAddtionalInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_addtional_info is invalid. Received: " + tag);
        }
        case  LAYOUT_LAYOUTFLEETHISTORY: {
          if("layout/layout_fleet_history_0".equals(tag)) {
            return new LayoutFleetHistoryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for layout_fleet_history is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // A null or empty array gives null. Otherwise only the first view's tag is checked for
    // presence, and no binding is built for either layout, so the result is null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // A null tag or a tag not in the table both give 0; for example
    // "layout/layout_fleet_history_0" gives R.layout.layout_fleet_history.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is mapped, to "_all"; any other id returns null from SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Adds the base adapters mapper, so layouts it knows about can still be resolved.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/layout_addtional_info_0", R.layout.layout_addtional_info);
      sKeys.put("layout/layout_fleet_history_0", R.layout.layout_fleet_history);
    }
  }
}
