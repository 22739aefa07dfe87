package com.xiaomi.continuity.channel;

public interface PacketFlag {
    /**
     * @brief Mix Packet 标记位
     */
    int FLAG_MIX_PACK = 1 << 0;

    /**
     * @brief 源Packet标记位
     */
    int FLAG_HAS_SRC_PACK = 1 << 1;

    /**
     * @brief Packet send 成功标记位
     */
    int FLAG_SUCCESS = 1 << 4;

    /**
     * @brief Packet send 取消标记位
     */
    int FLAG_CANCELED = 1 << 5;

    /**
     * @brief Packet send 失败标记位
     */
    int FLAG_FAILED = 1 << 6;

    /**
     * @brief 已丢弃标记
     */
    int FLAG_DROPED = 1 << 7;

    /**
     * @brief 路径数量偏移量
     */
    int NUM_OFFSET = 24;

    /**
     * @brief 最大路径数量
     */
    int MAX_PATH = 127;

    /**
     * @brief 路径值
     */
    int FLAG_PATH_SIZE = 0xFF000000;

    /**
     * @brief 路径数量自减
     * @param exFlag 入参
     * @return 路径数量自减后的flag
     */
    static int decrement(int exFlag) {
        // Bits 24 to 31 hold the path count. If it is already 0, the flag is returned unchanged so
        // the count cannot wrap to 255. Example: 0x03000010 becomes 0x02000010.
        int num = (exFlag & FLAG_PATH_SIZE) >> NUM_OFFSET;
        if (num == 0) {
            return exFlag;
        }
        return exFlag - (1 << NUM_OFFSET);
    }

    /**
     * @brief 标记路径数量
     * @param exFlag 入参
     * @param num 路径数量
     * @return 标记路径数量后新的exFlag
     */
    static int addNumMark(int exFlag, int num) {
        // Counts outside 0 to 127 leave exFlag unchanged. The 127 cap keeps bit 31 clear, so the
        // signed shifts in getNum and decrement stay non-negative. Example: addNumMark(0x10, 2)
        // gives 0x02000010.
        if (num > MAX_PATH || num < 0) {
            return exFlag;
        }
        return (exFlag & ~FLAG_PATH_SIZE) | (num << NUM_OFFSET);
    }

    /**
     * @brief 获取路径数量
     * @param exFlag 入参
     * @return 返回路径数量
     */
    static int getNum(int exFlag) {
        return (exFlag & FLAG_PATH_SIZE) >> NUM_OFFSET;
    }
}
