/*
 * Source-only int annotation grouping two dispatch-mode constants, each a distinct single-bit
 * value.
 */
package com.xiaomi.continuity.messagecenter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface DispatchType {
  /*覆盖类型*/
  int DISPATCH_COVER = 0x0000_0001;
  /*追加类型*/
  int DISPATCH_APEEND = 0x0000_0002;
}
