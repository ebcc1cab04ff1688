package app.map;

import com.ralsaria.mapslibrary.R;

/**
 * Drawable and colour ids from the maps library, read once at class load.
 */
public final class ResourceIds {
   public static final int drawableOne;
   public static final int drawableTwo;
   public static final int drawableThree;
   public static final int graphFillColor;

   static {
      drawableOne = R.drawable.point_icon_condition;
      drawableTwo = R.drawable.point_icon_page;
      drawableThree = R.drawable.point_icon_step;
      graphFillColor = R.color.graphFillColor;
   }
}
