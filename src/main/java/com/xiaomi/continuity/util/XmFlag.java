/*
 * Holds bit flags in a mutable long. setFlag and clearFlag change mVal and return this, so calls
 * can be chained. The static helpers take int or long masks, return new values and change no
 * instance.
 */
package com.xiaomi.continuity.util;

import java.util.function.Function;

/**
 * 通过掩码码保存 bit flag 的工具，同时提供判断某个掩码是否存在、设置 flag 等等方法
 */
public class XmFlag {

    /**
     * 所有bit都是0代表空，所有bit都是1代表所有翻转
     */
    public static final int FLAG_ALL = -1;

    private long mVal;

    public int toInt(){
        // Keeps only the low 32 bits: 0x100000001L gives 1.
        return (int) mVal;
    }

    public long toLong(){
        return mVal;
    }

    public XmFlag(long mVal) {
        this.mVal = mVal;
    }

    public XmFlag setFlag(long flag){
        this.mVal = mVal | flag;
        return this;
    }

    public XmFlag clearFlag(long flag){
        this.mVal = mVal & ~flag;
        return this;
    }

    public static XmFlag of(long flag){
        return new XmFlag(flag);
    }

    /**
     * 判断 flag 是否只有一位
     */
    public static boolean isSingleFlag(int flag) {
        // Clearing the lowest set bit leaves zero only when one bit was set: 8 & 7 == 0 gives
        // true, 6 & 5 == 4 gives false. The sign bit alone, as in Integer.MIN_VALUE, also counts
        // as a single flag.
        return 0 != flag && (flag & (flag - 1)) == 0;
    }

    /**
     * 判断 flag 是否只有一位
     */
    public static boolean isSingleFlag(long flag) {
        return 0 != flag && (flag & (flag - 1)) == 0;
    }

    /**
     * 遍历 flag 中所有位
     */
    public static <R> int applyAll(long flag, Function<Long, R> block) {
        int res = 0;
        // Zero and negative flags return 0 without calling block, so a flag with the sign bit set,
        // such as FLAG_ALL widened to -1L, is skipped entirely.
        if (flag <= 0) {
            return res;
        }
        while (true) {
            // 提取出最右的单bit位
            long newFlag = flag & (flag - 1);
            // p is the lowest set bit. For flag 0b1010, newFlag is 0b1000 and p is 0b0010; on the
            // next pass p is 0b1000 and newFlag is 0, which ends the loop.
            long p = flag & (~newFlag);
            R r = block.apply(p);
            // Only Integer results are added to the returned sum; any other result counts as 0.
            res += (r instanceof Integer)? (int) r: 0 ;
            if (0 == newFlag) {
                break;
            }
            flag &= newFlag;
        }
        return res;
    }

    public static boolean hasFlag(int flag, int mask) {
        // True if any bit of mask is set in flag, whereas hasAllFlags needs every bit. A mask of 0
        // gives false here but true in hasAllFlags.
        return (flag & mask) != 0;
    }

    public boolean hasFlag(long mask) {
        return (mask & mVal) != 0;
    }

    /**
     * 判断 flag 是否包含 mask
     */
    public static boolean hasAllFlags(int flag, int mask) {
        return (flag & mask) == mask;
    }

    public static int addFlag(int sourceFlag, Integer appendFlag){
        // appendFlag is unboxed here, so passing null throws NullPointerException, in clearFlag as
        // well.
        return sourceFlag | appendFlag;
    }

    public static int clearFlag(int sourceFlag, Integer appendFlag){
        return sourceFlag & ~appendFlag;
    }

}
