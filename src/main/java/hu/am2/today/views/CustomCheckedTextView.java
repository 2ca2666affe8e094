/*
 * Draws the CheckedTextView's text in a font loaded from the app's assets. Every constructor
 * passes through loadTypeface, which reads the font into a static field on the first call and then
 * applies it to the view.
 */
package hu.am2.today.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class CustomCheckedTextView extends CheckedTextView {
  /**
   * Null until the first instance is built, after which every later instance reuses it without
   * reading the asset again.
   */
  private static Typeface typeface;

  public CustomCheckedTextView(Context context) {
    super(context);
    loadTypeface(context);
  }

  public CustomCheckedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadTypeface(context);
  }

  public CustomCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadTypeface(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public CustomCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    loadTypeface(context);
  }

  private void loadTypeface(Context context) {
    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getAssets(), "Sriracha-Regular.ttf");
    }
    // Runs after the super constructor, so it replaces any typeface that XML attributes or styles
    // set.
    setTypeface(typeface);
  }
}
