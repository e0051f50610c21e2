/*
 * Draws a contact avatar tile: a colored rectangle or circle with the first letter of a name, or a
 * default person bitmap when no ASCII letter is available. Tile colors, font color, letter ratio,
 * person bitmap and text paint setup are static and loaded once by the first constructor, then
 * shared by every instance. Callers set letter, identifier, shape, scale, offset and isCircle
 * before drawing. draw renders only when the drawable is visible and has non-empty bounds.
 */
package app.analytics.support;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.gogo.netjetsconnects.R;

public class AvatarDrawable extends Drawable {

    public static Bitmap defaultAvatar;
    public static float letterScale;
    public static TypedArray colors;
    public static int defaultTileColor;
    public static int fontColor;

    public float scale = 1.0f;
    public float offset = 0.0f;
    public boolean isCircle = false;
    public String letter;
    public final String logTag = AvatarDrawable.class.getSimpleName();
    // Letter tile
    public static final Paint sTextPaint = new Paint();
    public final Paint paint;
    public static final Rect sBounds = new Rect();
    public static final char[] sLetterBuffer = new char[1];
    public int shape = 1;
    public String identifier;

    public AvatarDrawable(Context context) {

        // paint
        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // colors doubles as the flag for the one-time static setup, so later contexts never reload
        // these resources.
        if (colors == null) {
            // Initialize the shared tile resources
            final Resources res = context.getResources();
            colors = res.obtainTypedArray(R.array.letter_tile_colors);
            defaultTileColor = ContextCompat.getColor(context, R.color.letter_tile_default_color);
            fontColor = ContextCompat.getColor(context, R.color.letter_tile_font_color);

            letterScale = res.getFraction(R.fraction.letter_to_tile_ratio, 1, 1);

            defaultAvatar = BitmapFactory.decodeResource(res, R.drawable.ic_social_person);

            sTextPaint.setTypeface(Typeface.create(res.getString(R.string.letter_tile_letter_font_family),
                    Typeface.NORMAL));
            sTextPaint.setTextAlign(Paint.Align.CENTER);
            sTextPaint.setAntiAlias(true);
        }
    }

    /**
     * The color index is the absolute hash modulo the palette size; with eight colors, a hash of
     * 13 picks index 5. A null or empty identifier gives the default color.
     */
    public final int pickColor(String pIdentifier) {

        // pick a tile color from the identifier's hash; shape 3 always uses the default color
        return TextUtils.isEmpty(pIdentifier) || shape == 3 ? defaultTileColor :
            colors.getColor(Math.abs(pIdentifier.hashCode()) % colors.length(), defaultTileColor);
    }

    @Override
    public void draw(Canvas canvas) {

        final Rect bounds = getBounds();

        if (isVisible() && !bounds.isEmpty()) {

            // if there is a letter, draw the letter, otherwise put in generic person icon
            drawLetterTile(canvas);
        }
    }

    /**
     * To be used from draw().
     */
    private void drawLetterTile(final Canvas canvas) {

        sTextPaint.setColor(pickColor(identifier));
        // The tile takes the alpha given to setAlpha, because only paint stores it.
        sTextPaint.setAlpha(paint.getAlpha());

        final Rect bounds = getBounds();
        final int minDimension = Math.min(bounds.width(), bounds.height());

        if (isCircle) {

            canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                    minDimension / 2, sTextPaint);
        }else{
            canvas.drawRect(bounds, sTextPaint);
        }

        // Draw the letter only if the first character is an ASCII letter
        if (letter != null && letter.length() > 0 && ('A' <= letter.charAt(0)
            && letter.charAt(0) <= 'Z' || 'a' <= letter
            .charAt(0)
            && letter.charAt(0) <= 'z')) {

            // Draw letter.
            sLetterBuffer[0] = Character.toUpperCase(letter.charAt(0));

            // Text size is a fraction of the shorter side; with a 100x80 rect, scale 1 and a
            // letterScale of 0.5, the letter is 40 pixels.
            sTextPaint.setTextSize(scale * letterScale * minDimension);
            sTextPaint.getTextBounds(sLetterBuffer, 0, 1, sBounds);

            sTextPaint.setColor(fontColor);

            // Adding half the measured glyph height to the center lowers the baseline so the
            // letter sits centered, and offset shifts it by a fraction of the tile height.
            canvas.drawText(sLetterBuffer, 0, 1, bounds.centerX(),
                (sBounds.height() / 2) + bounds.centerY() + (offset * bounds.height()),
                sTextPaint);
        }else{  // draw person icon

            Bitmap defaultAvatar;

            switch (shape) {

                case 3:

                    defaultAvatar = AvatarDrawable.defaultAvatar;

                    break;

                case 2:

                    defaultAvatar = AvatarDrawable.defaultAvatar;
                    break;

                case 1:

                    defaultAvatar = AvatarDrawable.defaultAvatar;
                    break;
                default:

                    defaultAvatar = AvatarDrawable.defaultAvatar;
            }

            int bitmapWidth = defaultAvatar.getWidth();
            int bitmapHeight = defaultAvatar.getHeight();

            final Rect destinationRect = copyBounds();

            // Center the icon inside the rect, sized from the smaller side
            final int halfSize = (int) (scale * Math.min(destinationRect.width(), destinationRect.height()) / 2.0f);
            // For a 100x80 rect at scale 1, halfSize is 40, giving left 10 and right 90, and top 0
            // and bottom 80 before offset moves both by offset times 80.
            final int left = destinationRect.centerX() - halfSize;
            final float top = destinationRect.centerY() - halfSize;
            final int dy = (int) (offset * destinationRect.height() + top);
            final int right = destinationRect.centerX() + halfSize;
            final float bottom = destinationRect.centerY() + halfSize;

            destinationRect.set(left, dy, right,
                (int) (offset * destinationRect.height() + bottom));

            // The whole bitmap is the source rect, so it is scaled to fill the square destination.
            sBounds.set(0, 0, bitmapWidth, bitmapHeight);

            canvas.drawBitmap(defaultAvatar, sBounds, destinationRect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {

        paint.setAlpha(alpha);
    }

    @Override
    public int getOpacity() {

        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {

        // The filter reaches only the person bitmap, since the tile and letter are drawn with
        // sTextPaint.
        paint.setColorFilter(cf);
    }
}
