// Stand-in for androidx.recyclerview.widget.LayoutState (library not served here): the staggered grid's layout state.
package androidx.recyclerview.widget;

/** Where the staggered grid fills. */
class LayoutState {
    static final int LAYOUT_START = -1;
    static final int LAYOUT_END = 1;
    static final int ITEM_DIRECTION_HEAD = -1;
    static final int ITEM_DIRECTION_TAIL = 1;

    boolean mRecycle = true;
    int mAvailable;
    int mCurrentPosition;
    int mItemDirection = ITEM_DIRECTION_TAIL;
    int mLayoutDirection = LAYOUT_END;
    int mStartLine;
    int mEndLine;
    boolean mStopInFocusable;
    boolean mInfinite;
}
