/*
 * Draws the adapter's section labels as a vertical strip along the right edge of the list and, on
 * touch, jumps the list to the section under the finger. setAdapter stores the labels only when
 * the adapter implements SectionIndexer. onDraw splits the padded height evenly among the labels
 * and records the height of one slot, which onTouchEvent uses to turn a y coordinate into a
 * section index. The resulting adapter position goes to setSelection and, when a listener is set,
 * to OnSectionMoveListener.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;

public class FastSearchListView extends ListView {
    /**
     * Section labels taken from the adapter; this stays null until an indexing adapter is set, and
     * onDraw reads its length.
     */
    private String sections[];
    private Paint paint;
    /**
     * Height of one label slot, computed in onDraw and reused by onTouchEvent, so it is zero
     * before the first draw.
     */
    private int sectionHeight;
    private float defaultTextSize = 20;

    public OnSectionMoveListener sectionListener;

    public FastSearchListView(Context context, AttributeSet atts) {
        super(context, atts);
        initPaint();
    }

    public FastSearchListView(Context context, AttributeSet att, int defStyle) {
        super(context, att, defStyle);
        initPaint();
    }

    public FastSearchListView(Context context, String g) {
        super(context);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setColor(AppUtils.getAppResources().getColor(R.color.section_indexer_color));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(FontManager.getBoldTypeface());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text size is half the view width, so a strip 40 px wide draws 20 px text.
        paint.setTextSize(getWidth()/2);
        // The padded height minus 10 px is split evenly: for a height of 530, padding of 10 at top
        // and bottom and 26 sections, (530-20-10)/26 gives 19 with integer division.
        sectionHeight = (getHeight() - getPaddingTop() - getPaddingBottom() - 10)/sections.length;
        for(int i=0; i < sections.length; i++) {
            // Labels are centred half a text size plus 2 px in from the right edge, with each
            // baseline at the bottom of its slot.
            canvas.drawText(sections[i].toUpperCase(), getWidth()-paint.getTextSize()/2-2, getPaddingTop() + sectionHeight * (i+1), paint);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // The section is floor((y - top padding) / sectionHeight); for example, y 45 with no
                // padding and 20 px sections gives section 2. The adapter must implement SectionIndexer.
                int sectionPosition = (int) (Math.floor((event.getY() - getPaddingTop())/sectionHeight));
                // The adapter turns the section index into a list position; a touch above or below
                // the labels produces an index outside 0 to length-1, which is passed on as it is.
                int pos = ((SectionIndexer) getAdapter()).getPositionForSection(sectionPosition);
                if(sectionListener != null)
                    sectionListener.onMove(pos);
                setSelection(pos);
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // On down, the top padding is subtracted from y before dividing.
                int sectionPosition = (int) (Math.floor((event.getY() - getPaddingTop())/sectionHeight));
                int pos = ((SectionIndexer) getAdapter()).getPositionForSection(sectionPosition);
                if(sectionListener != null)
                    sectionListener.onMove(pos);
                setSelection(pos);
                break;
            }
        }
        // Returns true for every event without calling super, so the list itself never receives
        // touches to scroll or click.
        return true;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // An adapter that does not implement SectionIndexer leaves sections unchanged, so any
        // earlier labels stay.
        if(adapter instanceof SectionIndexer)
            sections = (String[]) ((SectionIndexer) adapter).getSections();
    }

    /**
     * Setting null turns the callback off, because both touch cases check for null before calling
     * it.
     */
    public void setListSeectionListoner(OnSectionMoveListener listener){
        sectionListener = listener;
    }

    public interface OnSectionMoveListener {
        /**
         * Receives the adapter position chosen for the touched section, just before setSelection
         * moves the list there.
         */
        public void onMove(int firstVisibleItem);
    }
}
