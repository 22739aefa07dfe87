package com.xiaomi.continuity.messagecenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 数据类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface MsgDataType {
    /**
     * 普通类型数据
     */
    int MSG_DATA_NORMAL_TYPE = 0;

    /**
     * 通过共享内存发布的 link 类型数据
     */
    int MSG_DATA_SUPPORT_LINK_TYPE = 1;
}
