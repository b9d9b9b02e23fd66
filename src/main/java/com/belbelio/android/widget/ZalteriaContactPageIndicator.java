/*
 * A horizontal strip of tab buttons, one per page of a ViewPager's adapter, with 1 px separators
 * in the theme base color between them. setViewPager needs a pager that already has an adapter. It
 * registers this view as the pager's page-change listener, builds the tabs and moves the pager to
 * the start page. A tab click sets the pager's current item. Each page selection updates the
 * selected tab and notifies the given fragment when it implements OnTabChangeListener. Tabs show
 * their page titles upper-cased over a state drawable chosen by the selected state.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ColorUtils;
import com.belbelio.android.util.ThemeUtils;

import java.util.ArrayList;

/**
 * A ViewPager indicator which looks like tab views for each fragment.
 */
@SuppressWarnings("deprecation")
public class ZalteriaContactPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener 
{
	public interface OnTabChangeListener {
		public void onTabChange(int tabIdx);
	}

	public ZalteriaContactPageIndicator(final Context context)
    {
        this(context, null);
    }

    public ZalteriaContactPageIndicator(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ZalteriaContactPageIndicator(final Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);
        this.context = context;
        this.separatorColor = ThemeUtils.getBaseColor();
        this.inflater = LayoutInflater.from(this.context);  
        this.setOrientation(HORIZONTAL);
    }
    
    private void rebuildTabs()
    {        
        // Clearing both the children and tabViews lets rebuildTabs run again without duplicating
        // tabs.
        this.removeAllViews();
        tabViews.clear();

        if(viewPager!=null)
        {
    		for (int tabIdx=0; tabIdx<viewPager.getAdapter().getCount(); tabIdx++) {
    			// The button is inflated without a parent, so its layout params are set by hand
    			// below. The cast requires the tab_fixed layout's root to be a ZalteriaButton.
    			ZalteriaButton tabView = (ZalteriaButton) inflater.inflate(R.layout.tab_fixed, null); 
    			AppUtils.setBackgroundCompat(tabView, getColorState());
    			
    			// Set title for tab view
    			CharSequence pageTitle = viewPager.getAdapter().getPageTitle(tabIdx);
    			// Null or empty titles are passed through unchanged.
    			CharSequence tabTitle = !TextUtils.isEmpty(pageTitle) ? pageTitle.toString().toUpperCase() : pageTitle;
    			tabView.setText(tabTitle);
    			
    			// Set tab view properties
    			tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    			addView(tabView);
    			tabViews.add(tabView);
    			
    			// Add a divider
    			if (tabIdx != (viewPager.getAdapter().getCount() - 1)) {
        			addView(getSeparator());
				}
				
				// The index is copied to a final local so each click listener keeps its own tab
				// index.
				final int index = tabIdx;
				
				tabView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						viewPager.setCurrentItem(index);
					}
				});
			}
    		
    		// Right after the tabs are built, this marks the pager's current tab as selected and
    		// notifies the fragment.
    		updateSelection(viewPager.getCurrentItem());
        }
    }

    private void updateSelection(int newPosition)
    {
		// The listener receives the newly selected position.
		if(fragment instanceof OnTabChangeListener)
		{
			((OnTabChangeListener) fragment).onTabChange(newPosition);
		}
		
		int currentIdx = 0;
		// Only ZalteriaButton children count as tabs, so separators are skipped and currentIdx is the
		// tab index.
		for (int tabCount = 0; tabCount < getChildCount(); tabCount++) 
		{
			if (getChildAt(tabCount) instanceof ZalteriaButton) 
			{
				// Example: with children tab, separator, tab, separator, tab and newPosition 1,
				// only child 2 is selected.
				getChildAt(tabCount).setSelected(currentIdx == newPosition);
				
				if(currentIdx == newPosition)
				{
					// selectedIndex changes only when newPosition matches a tab. A position with
					// no tab deselects every tab and leaves selectedIndex as it was.
					selectedIndex = newPosition;
				}
				
				currentIdx++;
			}
		}
    }
    
    private Drawable getColorState()
    {
    	int baseColor = ThemeUtils.getBaseColor();
    	int darkColor = ColorUtils.darkenColor(baseColor, 0.3f);
    	
    	ColorDrawable normal = new ColorDrawable(baseColor);
        ColorDrawable darker = new ColorDrawable(darkColor);
        StateListDrawable colorState = new StateListDrawable();
        // Only the selected state decides the color. Across all eight focused and pressed
        // combinations, unselected maps to darkColor and selected maps to baseColor.
        colorState.addState(new int[] {-android.R.attr.state_focused, -android.R.attr.state_pressed, -android.R.attr.state_selected}, darker);
        colorState.addState(new int[] {-android.R.attr.state_focused, -android.R.attr.state_pressed, android.R.attr.state_selected}, normal);
        colorState.addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_pressed, -android.R.attr.state_selected}, darker);
        colorState.addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_pressed, android.R.attr.state_selected}, normal);
        colorState.addState(new int[] {-android.R.attr.state_focused, android.R.attr.state_pressed, -android.R.attr.state_selected}, darker);
        colorState.addState(new int[] {-android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected}, normal);
        colorState.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_pressed, -android.R.attr.state_selected}, darker);
        colorState.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_pressed, android.R.attr.state_selected}, normal);

        return colorState;
    }
    
    private View getSeparator()
    {
    	View separator = new View(context);
		LayoutParams param = new LayoutParams(1, LayoutParams.MATCH_PARENT);
		separator.setLayoutParams(param);
		separator.setBackgroundColor(separatorColor);
		
		return separator;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int arg0) 
    {
    	updateSelection(arg0);
    }
 
    public void setViewPager(Fragment frmnt, ViewPager view) {
    	setViewPager(frmnt, view, 0);
	}
    
    public void setViewPager(Fragment frmnt, ViewPager view, int startIndex)
    {
        this.viewPager = view;
        this.fragment = frmnt;
        // view must not be null, because it is dereferenced here before the check below.
        // rebuildTabs also reads its adapter.
        this.viewPager.setOnPageChangeListener(this);
        
        if(this.viewPager !=  null)
        {
        	rebuildTabs();
        }
        
        // When setCurrentItem changes the page, the pager reports the change through
        // onPageSelected, which reselects the matching tab.
        selectedIndex = startIndex;
        this.viewPager.setCurrentItem(startIndex);
    }
    
    private Context context;
    private ViewPager viewPager;
    private Fragment fragment;
    private int separatorColor;
    private ArrayList<View> tabViews = new ArrayList<View>(); 
    private LayoutInflater inflater = null;
    private int selectedIndex = 0;
}
