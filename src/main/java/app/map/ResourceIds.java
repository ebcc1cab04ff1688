package app.map;

import com.ralsaria.mapslibrary.R;

/**
 * Drawable and colour ids from the maps library, read once at class load.
 */
public final class ResourceIds {
   public static final int conditionIcon;
   public static final int pageIcon;
   public static final int stepIcon;
   public static final int graphFillColor;

   static {
      conditionIcon = R.drawable.point_icon_condition;
      pageIcon = R.drawable.point_icon_page;
      stepIcon = R.drawable.point_icon_step;
      graphFillColor = R.color.graphFillColor;
   }
}
