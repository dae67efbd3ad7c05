/*
 * Tests of MySensorView and MyInfoView outside any activity. One inflates the BB tile layout and
 * checks a tile's label color and that its heat and touch images change color when activated; the
 * other builds tiles from hand-made attribute sets and checks that only the attributes given are
 * applied.
 */
package cn.mo29.bttemp2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.mo29.bttemp2022.ui.MyInfoView;
import cn.mo29.bttemp2022.ui.MySensorView;

@RunWith(RobolectricTestRunner.class)
public class CustomViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The state list's current item is cast to GradientDrawable and its default color stands for
     * the state shown; any other drawable type throws ClassCastException.
     */
    private static int color(ImageView image) {
        return ((GradientDrawable) image.getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void layoutTilesTakeTheirAttributesAndActivatedImagesLookDifferent() {
        View layout = LayoutInflater.from(context).inflate(R.layout.fragment_rtl_view_bb, null);
        MySensorView tile = layout.findViewById(R.id.msv_ch9);
        // The label color is compared as a full ARGB value, alpha included.
        assertEquals(0xFF212121, ((TextView) tile.findViewById(R.id.item_text)).getCurrentTextColor());
        ImageView heat = tile.findViewById(R.id.item_heat_image);
        ImageView touch = tile.findViewById(R.id.item_touch_image);
        assertTrue(heat.getDrawable() instanceof StateListDrawable);
        // Colors are read before activation so the asserts below show the setters switch each
        // state list's current item, and that heat and touch end in different colors.
        int heatOff = color(heat);
        int touchOff = color(touch);
        tile.setHeatActivated(true);
        tile.setTouchActivated(true);
        assertNotEquals(heatOff, color(heat));
        assertNotEquals(touchOff, color(touch));
        assertNotEquals(color(heat), color(touch));
        // The flag getters report what the setters set.
        assertTrue(tile.isHeatFlg() && tile.isTouchFlg());
        assertTrue(layout.findViewById(R.id.my_info_view_bb) instanceof MyInfoView);
    }

    @Test
    public void sensorViewAppliesOnlyTheAttributesThatAreSet() {
        // Title, heat image and both activated flags are set; no touch image attribute is given.
        MySensorView set = new MySensorView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleTxt, "CH1")
                .addAttribute(R.attr.heatImg, "@drawable/heat_state")
                .addAttribute(R.attr.heatImgActivated, "true")
                .addAttribute(R.attr.touchImgActivated, "true")
                .build());
        assertEquals("CH1", ((TextView) set.findViewById(R.id.item_text)).getText().toString());
        ImageView heat = set.findViewById(R.id.item_heat_image);
        assertTrue(heat.getDrawable() instanceof StateListDrawable);
        assertTrue(heat.isActivated());
        assertTrue(set.findViewById(R.id.item_touch_image).isActivated());

        // A tile built without attributes falls back to a bitmap touch image and starts not
        // activated.
        MySensorView plain = new MySensorView(context);
        ImageView touch = plain.findViewById(R.id.item_touch_image);
        assertTrue(touch.getDrawable() instanceof BitmapDrawable);
        assertFalse(touch.isActivated());
    }
}
