/*
 * Keeps a static table, filled once when the class loads, mapping service-name keys to ServiceInfo
 * records. Each record holds a title, an advance flag, a transport note, a platform list, a code
 * and an enabled flag. The five-argument constructor defaults enabled to true, and miShareBasic
 * and miOneHopShareBasic are the two entries registered as disabled.
 */
package app.connection;

import java.util.HashMap;
import java.util.Map;

public abstract class ServiceRegistry {
    /**
     * A raw, public, mutable map: values come back as Object, so readers must cast them to
     * ServiceInfo.
     */
    public static final Map services = new HashMap();

    public static class ServiceInfo {
        boolean advance;
        String code;
        boolean enabled;
        String platforms;
        String title;
        String transport;

        ServiceInfo(String serviceTitle, boolean isAdvance, String transportDesc, String platformList, String serviceCode) {
            this(serviceTitle, isAdvance, transportDesc, platformList, serviceCode, true);
        }

        ServiceInfo(String serviceTitle, boolean isAdvance, String transportDesc, String platformList, String serviceCode, boolean isEnabled) {
            this.title = serviceTitle;
            this.advance = isAdvance;
            this.transport = transportDesc;
            this.platforms = platformList;
            this.code = serviceCode;
            this.enabled = isEnabled;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public boolean isAdvance() {
            return this.advance;
        }
    }

    static {
        services.put("miNfcShare", new ServiceInfo("老版一碰传", false, "rf p2p", "android, pc", ""));
        // Three keys share each of the two non-empty service codes.
        services.put("miLyraShare", new ServiceInfo("NA", false, "NA", "all", "00270525"));
        services.put("miLyraShareTransfer", new ServiceInfo("NA", true, "wlan（仅苹果） p2p", "all", "00270525"));
        services.put("miShareBasic", new ServiceInfo("NA", false, "指定none, 由天琴抉择ble, wlan", "android, 苹果", "00270525", false));
        services.put("miOneHopShare", new ServiceInfo("新版一碰传高级通道", true, "p2p", "android", "00370E2E"));
        services.put("iOSOneHopShare", new ServiceInfo("新版一碰传高级通道", true, "p2p(对于苹果内部实现是热点), wlan(苹果同局域网)", "android, 苹果", "00370E2E"));
        services.put("miOneHopShareBasic", new ServiceInfo("新版一碰传基础通道", false, "指定none, 由天琴抉择ble, wlan", "android, 苹果", "00370E2E", false));
    }
}
