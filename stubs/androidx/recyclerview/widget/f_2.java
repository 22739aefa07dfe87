// Stand-in for androidx.recyclerview.widget.f_2 (library not served here): the obfuscated name of the staggered grid's LayoutState.
package androidx.recyclerview.widget;

/**
 * Where the staggered grid fills: a mRecycle, b mAvailable, c mCurrentPosition, d mItemDirection,
 * e mLayoutDirection, f mStartLine, g mEndLine, h mStopInFocusable, i mInfinite.
 */
class f_2 {
    static final int LAYOUT_START = -1;
    static final int LAYOUT_END = 1;
    static final int ITEM_DIRECTION_HEAD = -1;
    static final int ITEM_DIRECTION_TAIL = 1;

    boolean a = true;
    int b;
    int c;
    int d = ITEM_DIRECTION_TAIL;
    int e = LAYOUT_END;
    int f;
    int g;
    boolean h;
    boolean i;
}
