/*
 * Catalogue of named layer recipes, each pairing int color values with BlendMode values index by
 * index. Each preset is built once in a static field through Builder: setStartLayers fills the
 * start arrays, the optional setEndLayers fills the end arrays, and build hands back the same
 * instance the builder has been filling. Presets that skip setEndLayers keep null end arrays.
 * Neither setter fills an offset array, so both offset arrays stay null in every preset here.
 */
package graphics.blend;

public class BlendModeConfig {
    /**
     * Parallel with startModes: entry i of each describes layer i, and every preset here passes
     * arrays of equal length.
     */
    public int[] startColors;
    /**
     * Holds the int value field of a BlendMode for each layer, not the enum constant itself.
     */
    public int[] startModes;
    /**
     * Every preset here leaves this null, because setStartLayers resets it and nothing else in
     * this class assigns it.
     */
    public float[] startOffsets;
    /**
     * Null unless setEndLayers is called, so readers get null for presets that define only start
     * layers.
     */
    public int[] endColors;
    public int[] endModes;
    /**
     * Like startOffsets, cleared by its setter and never filled here.
     */
    public float[] endOffsets;

    /**
     * Mutating builder: each setter writes straight into one BlendModeConfig and returns this, so
     * calls chain.
     */
    public static class Builder {
        /**
         * Created along with the builder, so every build call on the same builder returns this
         * same object, and a setter called after build changes a config already handed out.
         */
        private final BlendModeConfig config = new BlendModeConfig();

        /**
         * Stores the caller's arrays by reference, so later changes to them show up in the preset.
         * Calling it again replaces both arrays and clears startOffsets.
         */
        public Builder setStartLayers(int[] colors, int[] modes) {
            config.startColors = colors;
            config.startModes = modes;
            config.startOffsets = null;
            return this;
        }

        /**
         * Mirrors setStartLayers for the end set; leaving it out keeps all three end fields null.
         */
        public Builder setEndLayers(int[] colors, int[] modes) {
            config.endColors = colors;
            config.endModes = modes;
            config.endOffsets = null;
            return this;
        }

        /**
         * Returns the builder's instance without copying or checking, so colors and modes of
         * different lengths pass through unchanged.
         */
        public BlendModeConfig build() {
            return config;
        }
    }

    /**
     * Single PLUS_DARKER layer with the same color value as plusLighter, so the two differ only in
     * mode.
     */
    public static BlendModeConfig plusDarker = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1001501105},
                    new int[]{BlendMode.PLUS_DARKER.value}
            )
            .build();

    /**
     * PLUS_LIGHTER counterpart of plusDarker.
     */
    public static BlendModeConfig plusLighter = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1001501105},
                    new int[]{BlendMode.PLUS_LIGHTER.value}
            )
            .build();

    /**
     * Shares its single color value with plusDarkerDim; only the mode differs.
     */
    public static BlendModeConfig plusLighterDim = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-2137483112},
                    new int[]{BlendMode.PLUS_LIGHTER.value}
            )
            .build();

    /**
     * PLUS_DARKER counterpart of plusLighterDim.
     */
    public static BlendModeConfig plusDarkerDim = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-2137483112},
                    new int[]{BlendMode.PLUS_DARKER.value}
            )
            .build();

    /**
     * This and plusDarkerSoft share one color value and differ only in mode.
     */
    public static BlendModeConfig plusLighterSoft = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1281845096},
                    new int[]{BlendMode.PLUS_LIGHTER.value}
            )
            .build();

    public static BlendModeConfig plusDarkerSoft = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1281845096},
                    new int[]{BlendMode.PLUS_DARKER.value}
            )
            .build();

    /**
     * This and plusDarkerFaint likewise share one color value between PLUS_LIGHTER and
     * PLUS_DARKER.
     */
    public static BlendModeConfig plusLighterFaint = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-6776680},
                    new int[]{BlendMode.PLUS_LIGHTER.value}
            )
            .build();

    public static BlendModeConfig plusDarkerFaint = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-6776680},
                    new int[]{BlendMode.PLUS_DARKER.value}
            )
            .build();

    /**
     * Two start layers, COLOR_DODGE then PLUS_LIGHTER, and no end set.
     */
    public static BlendModeConfig colorDodgeSpread = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-6579301, 268435455},
                    new int[]{BlendMode.COLOR_DODGE.value, BlendMode.PLUS_LIGHTER.value}
            )
            .build();

    /**
     * Three start layers in the order OVERLAY, COLOR_DODGE, SRC_OVER.
     */
    public static BlendModeConfig overlayTriple = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-2140772762, 653390321, 449958353},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.COLOR_DODGE.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * COLOR_BURN then SRC_OVER, a mode pair shared with colorBurnFadeAlt, colorBurnDimmed and
     * colorBurnFadeTwo, which differ only in color values.
     */
    public static BlendModeConfig colorBurnPair = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-942879540, 777146962},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * OVERLAY then SOFT_LIGHT.
     */
    public static BlendModeConfig softLightPair = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1719697537, -2130772226},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.SOFT_LIGHT.value}
            )
            .build();

    /**
     * The start and end sets differ in size, two layers against three. Its first start color
     * equals the second start color of luminosityOverlay.
     */
    public static BlendModeConfig colorBurnOverlay = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{442918502, 861427800},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.PLUS_DARKER.value}
            )
            .setEndLayers(
                    new int[]{694576742, 1293687836, 436207616},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * The last two end layers reuse the color values and modes of the last two end layers of
     * plusColorBurnFade.
     */
    public static BlendModeConfig overlayColorBurnFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-2052675930, 486539263},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.PLUS_LIGHTER.value}
            )
            .setEndLayers(
                    new int[]{-1720355467, 1640022208, 1493172224},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * OVERLAY then SRC_OVER, start only, the same modes as overlayFadeAlt and overlayDimmed.
     */
    public static BlendModeConfig overlayFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1879048192, 335544320},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * Three layers: OVERLAY, COLOR_DODGE, SRC_OVER.
     */
    public static BlendModeConfig overlayDodgeFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-428575628, -1722658222, 869388753},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.COLOR_DODGE.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * COLOR_BURN, OVERLAY, SRC_OVER: the same mode order that the end sets of colorBurnOverlay and
     * colorBurnOverlayAlt use.
     */
    public static BlendModeConfig colorBurnFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1719105399, 863270004, 855638016},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * Start has PLUS_LIGHTER then COLOR_DODGE; the end set has COLOR_DODGE, OVERLAY, SRC_OVER.
     */
    public static BlendModeConfig plusDodgeFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1301254031, 1807794368},
                    new int[]{BlendMode.PLUS_LIGHTER.value, BlendMode.COLOR_DODGE.value}
            )
            .setEndLayers(
                    new int[]{1305464783, 1388166589, 1895167477},
                    new int[]{BlendMode.COLOR_DODGE.value, BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * The second start color equals the second end color and that slot is COLOR_BURN in both sets,
     * so only layers 0 and 2 change between the sets.
     */
    public static BlendModeConfig plusColorBurnFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1718973813, 1640022208},
                    new int[]{BlendMode.PLUS_DARKER.value, BlendMode.COLOR_BURN.value}
            )
            .setEndLayers(
                    new int[]{1299543413, 1640022208, 1493172224},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * One color value fills start layer 0 and end layers 0 and 1.
     */
    public static BlendModeConfig plusColorBurnSrcOver = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-855638017, 1593835519, 620756991},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.PLUS_LIGHTER.value, BlendMode.SRC_OVER.value}
            )
            .setEndLayers(
                    new int[]{-855638017, -855638017, 1811939327},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * OVERLAY then SRC_OVER with its own color values.
     */
    public static BlendModeConfig overlayFadeAlt = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-428838800, -871099372},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * The start set uses PLUS_LIGHTER twice and has no COLOR_DODGE, which appears only as end
     * layer 0. The color of start layer 2 comes back as end layer 1.
     */
    public static BlendModeConfig colorDodgeOverlay = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{812477805, 1593835519, 1728053247},
                    new int[]{BlendMode.PLUS_LIGHTER.value, BlendMode.PLUS_LIGHTER.value, BlendMode.SRC_OVER.value}
            )
            .setEndLayers(
                    new int[]{-1284674195, 1728053247, -1459617793},
                    new int[]{BlendMode.COLOR_DODGE.value, BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * The start set is PLUS_DARKER then SRC_OVER; COLOR_BURN and OVERLAY occur only in the end
     * set.
     */
    public static BlendModeConfig colorBurnOverlayAlt = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1803715203, 1711276032},
                    new int[]{BlendMode.PLUS_DARKER.value, BlendMode.SRC_OVER.value}
            )
            .setEndLayers(
                    new int[]{-1552056963, 864520071, 1761607680},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * OVERLAY then HARD_LIGHT.
     */
    public static BlendModeConfig hardLightFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{872020473, -1275068417},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.HARD_LIGHT.value}
            )
            .build();

    /**
     * COLOR_BURN then SRC_OVER, see colorBurnPair.
     */
    public static BlendModeConfig colorBurnFadeAlt = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1962934272, 1375731712},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * OVERLAY then SRC_OVER, with color values different from overlayFade and overlayFadeAlt.
     */
    public static BlendModeConfig overlayDimmed = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1711276033, -1073741825},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * Another COLOR_BURN then SRC_OVER pair.
     */
    public static BlendModeConfig colorBurnDimmed = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1291845632, -2146299374},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * Start layers 0 and 1 come back as end layers 1 and 2, shifted one slot, with end modes
     * COLOR_DODGE and SRC_OVER in those slots.
     */
    public static BlendModeConfig lightOverlayFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1728053247, -1711933963},
                    new int[]{BlendMode.PLUS_LIGHTER.value, BlendMode.SRC_OVER.value}
            )
            .setEndLayers(
                    new int[]{-2130706433, 1728053247, -1711933963},
                    new int[]{BlendMode.OVERLAY.value, BlendMode.COLOR_DODGE.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * Two layers in both sets with LUMINOSITY first in each. The second layer switches from
     * PLUS_LIGHTER to COLOR_DODGE and also changes color.
     */
    public static BlendModeConfig luminosityFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-870770407, 1412510001},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.PLUS_LIGHTER.value}
            )
            .setEndLayers(
                    new int[]{-1037687258, 1415733858},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.COLOR_DODGE.value}
            )
            .build();

    /**
     * Single LUMINOSITY layer; luminosityDim differs only in its color value.
     */
    public static BlendModeConfig luminosityPlain = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{261724569},
                    new int[]{BlendMode.LUMINOSITY.value}
            )
            .build();

    public static BlendModeConfig luminosityDim = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1965500199},
                    new int[]{BlendMode.LUMINOSITY.value}
            )
            .build();

    /**
     * Layer 0 is identical in both sets; only layer 1 changes, from PLUS_DARKER to COLOR_BURN,
     * with another color.
     */
    public static BlendModeConfig luminosityOverlay = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1301714582, 442918502},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.PLUS_DARKER.value}
            )
            .setEndLayers(
                    new int[]{1301714582, 862348902},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.COLOR_BURN.value}
            )
            .build();

    /**
     * Has the same start layer 0 as luminosityOverlay, but every other color differs.
     */
    public static BlendModeConfig luminosityOverlayAlt = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1301714582, 436207616},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.PLUS_DARKER.value}
            )
            .setEndLayers(
                    new int[]{864191106, 721420288},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.COLOR_BURN.value}
            )
            .build();

    /**
     * LUMINOSITY then OVERLAY, start only.
     */
    public static BlendModeConfig luminosityPlus = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1474355425, -6645094},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.OVERLAY.value}
            )
            .build();

    /**
     * Layer 0 is the same in both sets, and the end set adds a third SRC_OVER layer.
     */
    public static BlendModeConfig luminosityColorBurn = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1723052979, -1637456282},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.PLUS_DARKER.value}
            )
            .setEndLayers(
                    new int[]{1723052979, -1634824562, 1577058304},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * LUMINOSITY then COLOR_BURN.
     */
    public static BlendModeConfig plusLuminosity = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-866033311, 1291845632},
                    new int[]{BlendMode.LUMINOSITY.value, BlendMode.COLOR_BURN.value}
            )
            .build();

    /**
     * COLOR_DODGE then SRC_OVER; colorDodgeFade uses the same modes.
     */
    public static BlendModeConfig colorDodgeSrcOver = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1889443744, -1543503873},
                    new int[]{BlendMode.COLOR_DODGE.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * COLOR_BURN followed by SRC_OVER in two consecutive layers.
     */
    public static BlendModeConfig colorBurnSrcOverTriple = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{1970500467, -1979711488, 184549375},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value, BlendMode.SRC_OVER.value}
            )
            .build();

    public static BlendModeConfig colorDodgeFade = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-1502909589, -856295947},
                    new int[]{BlendMode.COLOR_DODGE.value, BlendMode.SRC_OVER.value}
            )
            .build();

    /**
     * COLOR_BURN then SRC_OVER, see colorBurnPair.
     */
    public static BlendModeConfig colorBurnFadeTwo = new BlendModeConfig.Builder()
            .setStartLayers(
                    new int[]{-2141430692, -1088479457},
                    new int[]{BlendMode.COLOR_BURN.value, BlendMode.SRC_OVER.value}
            )
            .build();
}
