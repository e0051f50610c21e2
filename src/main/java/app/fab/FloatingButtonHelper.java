/*
 * Reads the floating action button's width, right margin and animation duration from resources
 * once, at construction, and keeps the button view so its visibility can be switched.
 */
package app.fab;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.gogo.netjetsconnects.R;

public class FloatingButtonHelper {
  public final int  animationDuration;
  public final int  buttonWidth;
  public final int  marginRight;
  public final View view;

  public FloatingButtonHelper(Activity activity, View fab, View call) {
    Resources res = activity.getResources();
    this.buttonWidth = res.getDimensionPixelSize(R.dimen.floating_action_button_width);
    this.marginRight = res.getDimensionPixelOffset(R.dimen.floating_action_button_margin_right);
    this.animationDuration = res.getInteger(R.integer.floating_action_button_animation_duration);
    this.view = fab;
  }

  public void setVisible(boolean visible) {
    // Hiding uses GONE rather than INVISIBLE, so the hidden button takes no layout space.
    this.view.setVisibility(visible ? View.VISIBLE : View.GONE);
  }
}
