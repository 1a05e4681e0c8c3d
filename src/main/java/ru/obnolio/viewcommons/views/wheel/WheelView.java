/*
 * A vertical wheel for choosing one adapter item. It draws two selection lines and up to seven
 * labels: five visible rows plus one beyond each edge. Touches go through a GestureDetector. A
 * drag builds up scrollOffset and turns each half-item crossing into a one-step move. A fling and
 * a tap move by a computed number of steps. Releasing the touch clears the offset. An adapter must
 * be set before measuring, drawing or setCurrentItem, since all of them read it. currentItem
 * always stays wrapped or clamped into range.
 */
package ru.obnolio.viewcommons.views.wheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ru.obnolio.viewcommons.views.wheel.adapter.WheelViewAdapter;

/**
 * Vertical scroll wheel: the current item sits in the middle between two lines, its neighbours
 * fade above and below. A drag moves it item by item, a fling several items, a tap on a
 * neighbour selects that neighbour.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float itemHeight;
	private final GestureDetector gestureDetector;
	private WheelViewAdapter adapter;
	private boolean cyclic;
	private int currentItem;
	// drag distance in pixels not yet turned into a change of the current item
	private float scrollOffset;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Uses the theme's primary text colour, falling back to black when the attribute does not
		// resolve to a colour.
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		textPaint.setColor(a.getColor(0, Color.BLACK));
		a.recycle();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
				getResources().getDisplayMetrics()));
		// Sets a 1 dp stroke width, used by the two selection lines that are drawn with the text
		// paint.
		textPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		// Sets the row height to 1.6 times the text size. For example, 24 sp at density 2 is 48 px
		// text in 76.8 px rows.
		itemHeight = textPaint.getTextSize() * 1.6f;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is needed for the detector to go on and report scroll,
				// fling and tap for this gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous y minus the current y, so dragging the finger up adds
				// to the offset and moves to later items.
				scrollOffset += distanceY;
				// Steps once for every half item that builds up. For example, with 76.8 px rows an
				// offset of 50 steps +1 and leaves -26.8 to draw with.
				while (Math.abs(scrollOffset) > itemHeight / 2) {
					int step = scrollOffset > 0 ? 1 : -1;
					// In a non-cyclic wheel, a step past either end changes nothing. The offset is
					// then dropped so the labels stop sliding beyond the last item.
					if (!moveBy(step)) {
						scrollOffset = 0;
						break;
					}
					scrollOffset -= step * itemHeight;
				}
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				scrollOffset = 0;
				// An upward fling has negative velocity, so it gives positive steps, the same
				// direction as a drag. For example, -2000 px/s with 76.8 px rows gives round(6.51)
				// = 7 items forward.
				moveBy(Math.round(-velocityY / 4 / itemHeight));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Converts the tap's distance from the centre into rows. For example, a tap 80 px
				// below the centre is round(1.04) = 1, the next item. A tap on the middle row
				// gives 0 and changes nothing.
				moveBy(Math.round((e.getY() - getHeight() / 2f) / itemHeight));
				return true;
			}
		});
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		// A new layout is requested because the measured width depends on the adapter's item
		// texts.
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		currentItem = normalize(index);
		invalidate();
	}

	private boolean moveBy(int steps) {
		int old = currentItem;
		currentItem = normalize(currentItem + steps);
		invalidate();
		// Reports whether the item actually changed, which onScroll uses to stop at the ends.
		return currentItem != old;
	}

	private int normalize(int index) {
		int count = adapter.getItemsCount();
		if (cyclic) {
			// Java's % keeps the sign of the dividend, so the count is added back. For example, -1
			// with 12 items gives (-1 + 12) % 12 = 11. With zero items this division throws
			// ArithmeticException.
			return ((index % count) + count) % count;
		}
		// Clamps to 0..count - 1. With zero items this yields 0.
		return Math.max(0, Math.min(count - 1, index));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Starts from the width of "00", so short labels still get a two-digit column, then widens
		// to the longest item text.
		float textWidth = textPaint.measureText("00");
		for (int i = 0; i < adapter.getItemsCount(); i++) {
			textWidth = Math.max(textWidth, textPaint.measureText(adapter.getItemText(i).toString()));
		}
		// Adds one row height to the text width as horizontal margin.
		int width = (int) (textWidth + itemHeight) + getPaddingLeft() + getPaddingRight();
		// Makes the height fit five rows plus padding.
		int height = (int) (VISIBLE_ITEMS * itemHeight) + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps an exact spec as given and caps the wanted size at an at-most spec.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, textPaint);
		canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, textPaint);
		int count = adapter.getItemsCount();
		int alpha = textPaint.getAlpha();
		// ascent is negative, so this is the offset from the baseline to the middle of the text.
		// Subtracting it centres each label on its row's y.
		float baseline = (textPaint.descent() + textPaint.ascent()) / 2;
		// Runs from i = -3 to 3. The extra row on each side lets a label sliding in during a drag
		// be drawn before it reaches the edge.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			// Subtracting the offset makes the labels follow the finger. For example, an offset of
			// +20 draws every row 20 px higher.
			float y = centerY + i * itemHeight - scrollOffset;
			// The distance is 0 at the centre and 1 at half the view height or beyond.
			float distance = Math.min(1f, Math.abs(y - centerY) / (getHeight() / 2f));
			// Fades linearly to 20% of the paint's alpha at the edge. For example, a row halfway
			// to the edge keeps 60%.
			textPaint.setAlpha((int) (alpha * (1f - 0.8f * distance)));
			canvas.drawText(adapter.getItemText(index).toString(), centerX, y - baseline, textPaint);
		}
		// Restores the alpha, because the same paint draws the selection lines at the start of the
		// next frame.
		textPaint.setAlpha(alpha);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		// On release or cancel the leftover offset is dropped, so the wheel snaps back to its
		// current item instead of staying half-scrolled.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			scrollOffset = 0;
			invalidate();
		}
		// Falls back to View's own handling when the detector did not consume the event.
		return handled || super.onTouchEvent(event);
	}
}
