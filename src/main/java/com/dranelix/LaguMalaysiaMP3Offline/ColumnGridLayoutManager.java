package com.dranelix.LaguMalaysiaMP3Offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Automatic determination of the number of columns according to the width of the {@link RecyclerView}.
 *
 * <p>设置列数：使列按屏幕宽度自动分布
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The span count last set through {@link #setSpanCount(int)}, used as the base when
	 * computing the number of columns.
	 */
	protected int columnCount;

	/**
	 * The {@link RecyclerView} to watch the dimensions from.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	/**
	 * Constructor for the Recycler View.
	 * <p/>
	 * Sets the initial column count, which takes effect until the column count is fitted
	 * to the width in onAttachedToWindow(RecyclerView view).
	 *
	 * @param context     the current Context
	 * @param columnCount cell count
	 */
	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
	}

	/**
	 * Determines number of columns based on the width of the grid.
	 *
	 * @param spanCount the number of columns to be applied to the layout.
	 * @return The best fitting number of columns, or spanCount if the width isn't known yet or
	 * fitting is off.
	 */
	protected final int computeSpanCount(int spanCount) {
		// While the view is detached the reference is empty, and the base count is returned
		// unchanged.
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return spanCount;
		}

		// The width is 0 before the first layout. A listener is added on every call made in that
		// state, and each one removes itself after its first layout.
		if (recyclerView.getWidth() == 0) {
			// if the width isn't initialized yet,
			// we will attach a OnGlobalLayoutListener to it
			// to get its width later on.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ColumnLayoutListener(recyclerView));

			// in case we don't know the rv's width,
			// we'll go with the set column count
			// OnGlobalLayoutListener will adjust proper column count whenever the width becomes available later.
			return spanCount;
		}

		//	Select the column count whose cell width is closest to the desired cell width
		Context context = recyclerView.getContext();
		if (LayoutUtils.shouldFitColumns(context)) {
			int width = recyclerView.getWidth();
			// spanCount must be positive, since it divides here and again below. Only spanCount to
			// spanCount + 8 columns are tried, so the result is never below spanCount.
			int desiredCellWidth = LayoutUtils.getReferenceWidth(context) / spanCount;
			//	Trackers for differences, and the related tentative column count
			int bestDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			int bestColumnCount = spanCount;
			int maxNumberOfColumnsToAttempt = 9;
			int columnCountAugend = 0;
			while (columnCountAugend < maxNumberOfColumnsToAttempt) {
				int curTryColumnCount = spanCount + columnCountAugend;
				int curTryCellWidth = width / curTryColumnCount;
				//	Difference between desired cell width, and cell width at current column count
				int curTryDiff = Math.abs(curTryCellWidth - desiredCellWidth);
				// Example: width 2000 and desired width 400. Three columns give 666 (diff 266),
				// four give 500 (diff 100), five give 400 (diff 0). Six give 333 (diff 67), which
				// is worse than the previous diff, so five is returned.
				if (curTryDiff < bestDiff) {
					//	If current difference is smaller than the best one, set this as new bestDiff, and set this as new best column count
					bestColumnCount = curTryColumnCount;
					bestDiff = curTryDiff;
				} else if (curTryDiff > lastDiff) {
					//	If the difference grows again, short-circuit!  Return at the best column count.
					return bestColumnCount;
				}
				++columnCountAugend;
				lastDiff = curTryDiff;
			}
			return bestColumnCount;
		} else {
			return spanCount;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);

		// The fitted count goes to GridLayoutManager's setSpanCount, so columnCount keeps the base
		// count and every fit starts from it again.
		super.setSpanCount(computeSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int newColumnCount) {
		super.setSpanCount(newColumnCount);
		columnCount = newColumnCount;
	}

	/**
	 * Waits for the first layout of the RecyclerView, then recalculates the column count
	 * once its width is known.
	 */
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// layout has happened here so we can get the width now, so we have to remove this listener
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				//noinspection deprecation
				this.recyclerView.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver()
						.removeOnGlobalLayoutListener(this);
			}

			RecyclerView.LayoutManager layoutMgr = this.recyclerView.getLayoutManager();
			// The cast assumes the RecyclerView still uses a GridLayoutManager; any other manager
			// throws ClassCastException.
			GridLayoutManager realGridLayoutManager = (GridLayoutManager) layoutMgr;

			// As in onAttachedToWindow, the fitted count does not replace the base columnCount.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
		}
	}

}
