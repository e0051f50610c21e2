/*
 * Text field that records the text size set by its layout attributes and reads its ResizingText
 * styled attributes. Size and text changes are passed straight to the base class.
 */
package app.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.gogo.netjetsconnects.R;

public class ResizingEditText extends AppCompatEditText {

  public final int defaultTextSize;

  public ResizingEditText(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    // The cast truncates the pixel size, so 14.7 px is stored as 14.
    this.defaultTextSize = (int) this.getTextSize();
    TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ResizingText);
    a.getDimension(R.styleable.ResizingText_resizing_text_min_size, this.defaultTextSize);
    // The TypedArray is recycled once it has been read, and it must not be used after this line.
    a.recycle();
  }

  @Override
  public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);
  }
}
