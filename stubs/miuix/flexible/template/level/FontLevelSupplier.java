// Stand-in for miuix.flexible.template.level.FontLevelSupplier (vendor UI library, not served here): a layout level taken from the user's font scale.
package miuix.flexible.template.level;

import android.content.Context;

import level.LevelSupplier;

public class FontLevelSupplier implements LevelSupplier {
    /** Font scales from which levels 1, 2 and 3 start; below the first the level is 0. */
    private static final float[] LEVEL_STARTS = {1.15f, 1.3f, 1.7f};

    private final Context mContext;

    public FontLevelSupplier(Context context) {
        mContext = context;
    }

    /** 0 for the normal font size, up to 3 for the largest ones. */
    @Override
    public int getLevel() {
        float fontScale = mContext.getResources().getConfiguration().fontScale;
        int level = 0;
        for (float start : LEVEL_STARTS) {
            if (fontScale >= start) {
                level++;
            }
        }
        return level;
    }
}
