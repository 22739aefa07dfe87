package screen;

/**
 * Screen type codes: the device kind in the high bits (0x1000 phone, 0x2000 large screen) and the
 * window mode in the low bits (1 full screen, 3 multi-window). 0 means unknown.
 */
public final class ScreenType {
    public static final int KIND_MASK = 0xF000;
    public static final int KIND_PHONE = 0x1000;
    public static final int KIND_LARGE = 0x2000;
    public static final int MODE_MASK = 0x0FFF;
    public static final int MODE_FULL = 1;
    public static final int MODE_MULTI_WINDOW = 3;

    private ScreenType() {
    }

    public static boolean isPhoneType(int type) {
        return (type & KIND_MASK) == KIND_PHONE;
    }

    public static int of(int kind, int mode) {
        return kind | mode;
    }
}
