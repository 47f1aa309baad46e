/*
 * Parses one SVG path string into a Path once, at construction. It then draws that path in white
 * with round-capped, round-joined strokes inside a 24x24 design box, scaled evenly to fit the
 * smaller side of the bounds and centred along the longer side. setFill switches between
 * stroke-only and fill-plus-stroke drawing. The string constants are path data in the same 24x24
 * coordinate space.
 */
package com.ixsavel.auto;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

/**
 * Векторна иконка, начертана от SVG път в поле 24x24 и мащабирана
 * до размера на границите си.
 */
public class IconDrawable extends Drawable {

    public static final String HOME = "M3 11 L12 3 L21 11 M5 9.5 V20 H10 V14 H14 V20 H19 V9.5";

    public static final String MAP = "M3 6.5 L9 4 L15 6.5 L21 4 V17.5 L15 20 L9 17.5 L3 20 Z M9 4 V17.5 M15 6.5 V20";

    public static final String CHAT = "M4 5 H20 V16 H10 L6 20 V16 H4 Z M8 9 H16 M8 12.5 H13";

    public static final String SETTINGS = "M12 6.5 A5.5 5.5 0 1 0 12 17.5 A5.5 5.5 0 1 0 12 6.5 Z M12 10 A2 2 0 1 0 12 14 A2 2 0 1 0 12 10 Z" +
            " M12 3.2 V5.4 M12 18.6 V20.8 M3.2 12 H5.4 M18.6 12 H20.8" +
            " M16.67 7.33 L18.22 5.78 M7.33 16.67 L5.78 18.22 M7.33 7.33 L5.78 5.78 M16.67 16.67 L18.22 18.22";

    public static final String DOWN = "M6 9 L12 15 L18 9";

    public static final String RELOAD = "M20 12 A8 8 0 1 1 17.7 6.3 M20 3 V7.5 H15.5";

    public static final String BACK = "M15 5 L8 12 L15 19";

    public static final String STAR = "M12 3.5 L14.6 9 L20.6 9.7 L16.2 13.8 L17.4 19.8 L12 16.8 L6.6 19.8 L7.8 13.8 L3.4 9.7 L9.4 9 Z";

    public static final String FORWARD = "M9 5 L16 12 L9 19";

    public static final String KEYBOARD = "M3 6 H21 V18 H3 Z M6.5 10 H7.5 M10.5 10 H11.5 M14.5 10 H15.5 M17.5 10 H18 M7 14.5 H17";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path;
    private boolean fill;

    public IconDrawable(String svgPath) {
        // Parsing happens only here; every draw reuses the same Path.
        path = PathParser.createPathFromPathData(svgPath);
        paint.setColor(0xFFFFFFFF);
        // The width is in 24-unit design space, so it scales with the icon: at 48 px bounds the
        // stroke is 4 px.
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setFill(boolean on) {
        // Invalidation runs only when the flag actually changes, so repeated calls with the same
        // value cause no redraw.
        if (fill != on) {
            fill = on;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Bounds of 100x60 give a scale of 60/24 = 2.5, so the icon is drawn 60x60.
        float scale = Math.min(b.width(), b.height()) / 24f;
        // Save and restore keep the translate and scale from affecting later drawing on the shared
        // canvas.
        canvas.save();
        // This centres the icon on the longer axis: for 100x60 bounds the x offset is left + (100
        // - 60)/2 = left + 20, and the y offset is top.
        canvas.translate(b.left + (b.width() - 24f * scale) / 2f,
                b.top + (b.height() - 24f * scale) / 2f);
        canvas.scale(scale, scale);
        paint.setStyle(fill ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int a) {
        paint.setAlpha(a);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Only the path pixels are painted and the rest stays transparent, so the drawable reports
        // itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
