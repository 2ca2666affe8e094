/*
 * Gives a plain TextView the same font behaviour: each constructor calls loadTypeface, which reads
 * the font asset only while this class's static field is still null and then sets it on the view.
 */
package hu.am2.today.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextView extends TextView {
  /**
   * Kept apart from the checked view's cache, so the same asset is read once for each of the two
   * classes.
   */
  private static Typeface typeface;

  public CustomTextView(Context context) {
    super(context);
    loadTypeface(context);
  }

  public CustomTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadTypeface(context);
  }

  public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadTypeface(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    loadTypeface(context);
  }

  private void loadTypeface(Context context) {
    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getAssets(), "Sriracha-Regular.ttf");
    }
    setTypeface(typeface);
  }
}
