/*
 * Listens to an Android view animation; start and repeat events do nothing, and only the end event
 * has a body.
 */
package app.animation;

import android.view.animation.Animation;

public class AnimationEndHandler implements Animation.AnimationListener {
  @Override
  public void onAnimationEnd(Animation animation) {
    throw null;
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }
}
