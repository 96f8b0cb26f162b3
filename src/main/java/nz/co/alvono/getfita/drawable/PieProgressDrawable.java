package nz.co.alvono.getfita.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A pie chart of progress: a ring with the done share filled in, starting at twelve o'clock.
 */
public class PieProgressDrawable extends Drawable {

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _box = new RectF();
	/**
	 * The done share as a percentage, 0 to 100.
	 */
	private float _value;

	public PieProgressDrawable() {
		_paint.setColor(Color.parseColor("#479e84"));
		_paint.setStrokeWidth(2);
	}

	/**
	 * Setting the value does not redraw; the holder must invalidate for it to show.
	 */
	public void setValue(float value) {
		_value = value;
	}

	@Override
	public void draw(Canvas canvas) {
		_box.set(getBounds());
		// The 2 px inset keeps the 2 px ring inside the bounds instead of clipped at their edges.
		_box.inset(2, 2);
		_paint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(_box, _paint);
		_paint.setStyle(Paint.Style.FILL);
		// -90 degrees is twelve o'clock. A value of 25 sweeps 90 degrees clockwise, a quarter
		// wedge filled to the centre.
		canvas.drawArc(_box, -90, 360 * _value / 100, true, _paint);
	}

	@Override
	public void setAlpha(int alpha) {
		_paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		_paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Translucent because only the ring and the wedge are painted.
		return PixelFormat.TRANSLUCENT;
	}
}
