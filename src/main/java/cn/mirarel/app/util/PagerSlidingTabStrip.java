/*
 * Builds one text tab per ViewPager page inside a horizontally scrolling row. It draws an
 * indicator under the current tab, a full-width underline and thin dividers between tabs.
 * setViewPager creates the tabs and hooks page changes. Tab clicks move the pager, and a page
 * change updates selectedPosition and currentPosition together. Setters for tab styling call
 * updateTabs to restyle each tab, while the drawing-only setters just invalidate.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager上方的标签栏：标题取自适配器的getPageTitle，点击标签切换页面，指示条跟随当前页
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int UNDERLINE_COLOR = 0x1A000000;
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private boolean shouldExpand = false;
	private int dividerColor = 0x1A000000;
	private int underlineHeight = 2;
	private int indicatorHeight = 8;
	private int indicatorColor = 0xFF666666;
	private int textSize = 32;
	private int textColor = 0xFF666666;
	private int selectedTextColor = 0xFF666666;
	private int tabBackground = 0;
	/**
	 * Index of the tab drawn with selectedTextColor. The tab under the indicator is chosen
	 * separately by currentPosition, so the two setters can make them differ.
	 */
	private int selectedPosition = 0;
	private int currentPosition = 0;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setFillViewport lets the tab row stretch to the strip's width when the tabs are
		// narrower; shouldExpand relies on this to share the width.
		setFillViewport(true);
		// Makes sure onDraw runs, so the indicator, underline and dividers get painted.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectedPosition = position;
				currentPosition = position;
				updateTabs();
			}
		});
		tabsContainer.removeAllViews();
		// Tabs are built from the adapter's count at this moment. Pages added later get no tab
		// unless setViewPager runs again.
		for (int ii = 0; ii < pager.getAdapter().getCount(); ii++) {
			final int position = ii;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(ii));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		updateTabs();
	}

	private void updateTabs() {
		for (int ii = 0; ii < tabsContainer.getChildCount(); ii++) {
			TextView tab = (TextView) tabsContainer.getChildAt(ii);
			// With shouldExpand, each tab gets weight 1 and zero width, so the tabs share the row
			// equally. Otherwise each tab is as wide as its text plus 24 pixels of padding on each
			// side.
			tab.setLayoutParams(shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setPadding(24, 0, 24, 0);
			// textSize is in raw pixels, not scaled units.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(ii == selectedPosition ? selectedTextColor : textColor);
			tab.setBackgroundResource(tabBackground);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabsContainer.getChildCount() == 0) return;
		int height = getHeight();
		paint.setColor(indicatorColor);
		// The index is clamped to the last tab, so a currentPosition past the end, set through
		// setCurrentPosition, still draws under an existing tab.
		View current = tabsContainer.getChildAt(Math.min(currentPosition, tabsContainer.getChildCount() - 1));
		canvas.drawRect(current.getLeft(), height - indicatorHeight, current.getRight(), height, paint);
		paint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		paint.setColor(dividerColor);
		// The loop stops one short so no divider follows the last tab. Each divider is 1 pixel
		// wide and covers the middle half of the height, from height/4 to 3*height/4.
		for (int ii = 0; ii < tabsContainer.getChildCount() - 1; ii++) {
			View tab = tabsContainer.getChildAt(ii);
			canvas.drawRect(tab.getRight(), height / 4, tab.getRight() + 1, height * 3 / 4, paint);
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabs();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeight) {
		this.underlineHeight = underlineHeight;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeight) {
		this.indicatorHeight = indicatorHeight;
		invalidate();
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		updateTabs();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabs();
	}

	/**
	 * @param tabBackground 标签背景资源，0为无
	 */
	public void setTabBackground(int tabBackground) {
		this.tabBackground = tabBackground;
		updateTabs();
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		updateTabs();
	}

	public void setCurrentPosition(int currentPosition) {
		this.currentPosition = currentPosition;
		invalidate();
	}
}
