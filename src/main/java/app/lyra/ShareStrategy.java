/*
 * Base for share strategies: it holds the context and the DeviceListener that receives device
 * changes, and declares seven lifecycle operations that each subclass implements.
 */
package app.lyra;

import android.content.Context;

abstract class ShareStrategy {
     protected final Context context;
     protected final DeviceListener callback;

     /**
      * 构造函数
      *
      * @param context  上下文
      * @param callback lyra设备的变化通知回调
      */
     ShareStrategy(Context context, DeviceListener callback) {
          this.context = context;
          this.callback = callback;
     }

     public abstract void start();

     public abstract void stop();

     public abstract void pause();

     public abstract void setState(int targetState);

     public abstract void setMode(int mode);

     public abstract void release();

     public abstract void reset();
}
