package com.ellarex.androidapp;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.ellarex.androidapp.updater.model.IntegrityStatus;

public class BaseActivity extends AppCompatActivity {
  protected IntegrityStatus updateCheckState;

  /** Shows the view, sliding it up from below. */
  public void slideUp(View view) {
    if (view.getVisibility() == View.VISIBLE) return;
    view.setVisibility(View.VISIBLE);
    view.startAnimation(slide(1, 0));
  }

  /** Hides the view, sliding it down. */
  public void slideDown(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    view.startAnimation(slide(0, 1));
    view.setVisibility(View.GONE);
  }

  private static Animation slide(float fromY, float toY) {
    Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    animation.setDuration(300);
    return animation;
  }
}
