/*
 * Draws one of four stroked or filled glyphs, chosen by an exact name match, on a 24-unit grid
 * scaled to the drawable's bounds. The color is fixed at construction and the bounds start as a
 * square of the given size. Any name not matched falls through to the last branch, which draws a
 * circle over an arc.
 */
package cn.callenor.merchant;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class NativeNavIcon extends Drawable {
    final String name;
    final int color;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    NativeNavIcon(String name, int color, int size) {
        this.name = name;
        this.color = color;
        setBounds(0, 0, size, size);
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds; for example, 48-pixel bounds give a factor of 2,
        // so the 1.7 stroke renders 3.4 pixels wide.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setColor(color);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (name.equals("工作台")) {
            paint.setStyle(Paint.Style.FILL);
            // x and y each take the values 3 and 14, which gives a 2×2 grid of 7-unit squares.
            for (int x = 3; x < 20; x += 11)
                for (int y = 3; y < 20; y += 11) canvas.drawRoundRect(x, y, x + 7, y + 7, 1.8f, 1.8f, paint);
        } else if (name.equals("订单")) {
            canvas.drawRoundRect(5, 3, 19, 22, 2, 2, paint);
            canvas.drawLine(9, 8, 15, 8, paint); canvas.drawLine(9, 12, 15, 12, paint); canvas.drawLine(9, 16, 13, 16, paint);
        } else if (name.equals("消息")) {
            canvas.drawRoundRect(2, 3, 22, 18, 5, 5, paint);
            Path tail = new Path(); tail.moveTo(7, 18); tail.lineTo(5, 22); tail.lineTo(12, 18); canvas.drawPath(tail, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int x = 7; x <= 17; x += 5) canvas.drawCircle(x, 10.5f, .9f, paint);
        } else {
            canvas.drawCircle(12, 7, 4, paint);
            // Draws the upper half of an oval spanning y from 14 to 29, so the visible curve stops
            // at 21.5 and stays inside the grid.
            canvas.drawArc(4, 14, 20, 29, 180, 180, false, paint);
        }
        canvas.restore();
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reports translucent because the glyphs leave most of the bounds transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
