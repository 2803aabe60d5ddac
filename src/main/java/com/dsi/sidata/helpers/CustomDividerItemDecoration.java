/*
 * Draws the item_divider drawable after each visible child of a RecyclerView and reserves matching
 * space for it. The constructors load the drawable and validate the orientation. RecyclerView then
 * calls getItemOffsets to make room and onDrawOver to paint the divider on top of the items: below
 * each row for vertical lists, or to the right of each column for horizontal ones. Vertical lists
 * can optionally leave the last adapter item without reserved space.
 */
package com.dsi.sidata.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.sidata.R;

public class CustomDividerItemDecoration  extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;
    private Drawable mDivider;
    private int mOrientation;
    /**
     * When true, vertical lists reserve no divider space under the last adapter item; drawing is
     * unaffected.
     */
    private boolean mRemoveEmpty = false;

    public CustomDividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = context.getResources().getDrawable(R.drawable.item_divider);
        a.recycle();
        setOrientation(orientation);
    }

    public CustomDividerItemDecoration(Context context, int orientation, boolean removeEmpty) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = context.getResources().getDrawable(R.drawable.item_divider);
        mRemoveEmpty = removeEmpty;
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Accepts only HORIZONTAL_LIST or VERTICAL_LIST, and any other value throws, so a bad
     * constructor argument fails at once.
     */
    public void setOrientation(int orientation) {
        if(orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        } else {
            this.mOrientation = orientation;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if(this.mOrientation == VERTICAL_LIST) {
            this.drawVertical(c, parent);
        } else {
            this.drawHorizontal(c, parent);
        }

    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // The divider starts just past the child's bottom margin and spans its intrinsic
            // height across the padded width. For example, a child ending at 200 with margin 8 and
            // a 2px divider gets a top of 208 and a bottom of 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + this.mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }

    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            int left = child.getRight() + params.rightMargin;
            int right = left + this.mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if(this.mOrientation == VERTICAL_LIST) {

            // Compares the view's adapter position with the last index from the state's item
            // count, so only the final item loses its offset.
            if(mRemoveEmpty && parent.getChildAdapterPosition(view) == state.getItemCount() - 1){
                outRect.setEmpty();
            }else{
                outRect.set(0, 0, 0, this.mDivider.getIntrinsicHeight());
            }

        } else {
            outRect.set(0, 0, this.mDivider.getIntrinsicWidth(), 0);
        }

    }

}
