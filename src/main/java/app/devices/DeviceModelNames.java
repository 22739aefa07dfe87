/*
 * Translates between numeric device codes and readable strings. Manufacturer and model codes
 * become localized names through Android string resources, and the local device's Build.DEVICE
 * codename becomes a numeric model code and a model type byte. Each codename and model lookup asks
 * the DeviceModel table first and uses the switch tables here only when that table has no entry,
 * so an entry added there overrides the matching case here. getDeviceModelCode and
 * getDeviceCodename roughly invert each other, with Build.IS_INTERNATIONAL_BUILD and
 * Build.checkRegion("IN") choosing between alternate codes for one codename.
 */
package app.devices;

import android.content.Context;

import com.miui.mishare.connectivity.R;

import app.util2.DeviceUtil;

import miui.os.Build;

import miuix.core.util.SystemProperties;

/**
 * Holds only static members; declaring it abstract keeps it from being instantiated directly, and
 * nothing here needs an instance.
 */
public abstract class DeviceModelNames {

    /**
     * Resolves modelCode to a resource id through getAppleDeviceNameId and loads it from the
     * context's resources, so the text follows the current locale; an unlisted code still yields
     * text from the default resource instead of failing.
     */
    public static String getAppleDeviceName(Context context, int modelCode) {
        return context.getResources().getString(getAppleDeviceNameId(modelCode));
    }

    /**
     * Codes 11 through 17 each have their own resource; case order does not matter in a switch, so
     * 15 listed after 17 behaves the same. Every other int, such as 0, 10, 18 or a negative value,
     * reaches the default.
     */
    private static int getAppleDeviceNameId(int modelCode) {
        switch (modelCode) {
            case 11:
                return R.string.iphone;
            case 12:
                return R.string.ipad;
            case 13:
                return R.string.imac;
            case 14:
                return R.string.macbook;
            case 16:
                return R.string.mac_mini;
            case 17:
                return R.string.mac_pro;
            case 15:
                return R.string.mac_studio;
            default:
                return R.string.apple;
        }
    }

    /**
     * Reads the "ro.product.device" system property and returns "" when it is unset, whereas
     * getDeviceModelCode and getDeviceModelType read android.os.Build.DEVICE instead.
     */
    public static String getProductDevice() {
        return SystemProperties.get("ro.product.device", "");
    }

    /**
     * Turns a numeric model code back into a codename string. Codes found neither in DeviceModel
     * nor in the switch, such as the tablet fallback 16384 and the unknown value 65535 produced by
     * getDeviceModelCode, return the literal "Unknown".
     */
    public static String getDeviceCodename(int deviceModelCode) {
        if (DeviceModel.containsId(deviceModelCode)) {
            return DeviceModel.getCodename(deviceModelCode);
        }
        // Several codes share one codename because getDeviceModelCode hands out different codes
        // for one codename depending on build flavor; for example "lmi" becomes 4125 on a
        // non-international build and 3847 on an international one, and both 4125 and 3847 map
        // back to "lmi" here.
        switch (deviceModelCode) {
            case 8193:
                return "davinci";
            case 8194:
                return "raphael";
            case 1:
                return "cepheus";
            case 2:
                return "grus";
            case 3:
                return "dipper";
            case 4:
                return "sirius";
            case 5:
                return "equuleus";
            case 6:
                return "platina";
            case 7:
                return "ursa";
            case 8:
                return "sagit";
            case 9:
                return "crux";
            case 10:
                return "wayne";
            case 11:
                return "cmi";
            case 12:
                return "umi";
            case 13:
                return "monet";
            case 14:
                return "vangogh";
            case 15:
                return "cas";
            case 19:
                return "venus";
            case 20:
                return "star";
            case 21:
                return "mars";
            case 22:
                return "renoir";
            case 23:
                return "lisa";
            case 24:
                return "cupid";
            case 25:
                return "zeus";
            case 26:
                return "psyche";
            case 257:
                return "chiron";
            case 258:
                return "polaris";
            case 259:
                return "perseus";
            case 260:
                return "andromeda";
            case 261:
                return "draco";
            case 262:
                return "cetus";
            case 263:
                return "odin";
            case 513:
                return "pyxis";
            case 514:
                return "laurus";
            case 515:
                return "vela";
            case 516:
                return "tucana";
            case 517:
                return "mona";
            case 3841:
                return "beryllium";
            case 3842:
                return "nitrogen";
            case 3843:
                return "jason";
            case 3844:
                return "gram";
            case 3845:
                return "shiva";
            case 3846:
                return "surya";
            case 3847:
                return "lmi";
            case 3848:
                return "ares";
            case 3849:
                return "chopin";
            case 3850:
                return "alioth";
            case 4097:
                return "lavender";
            case 4098:
                return "violet";
            case 4099:
                return "cereus";
            case 4100:
                return "cactus";
            case 4101:
                return "sakura or sakura_india";
            case 4102:
                return "pine";
            case 4103:
                return "whyred";
            case 4104:
                return "davinciin";
            case 4105:
                return "raphaelin";
            case 4106:
                return "olive";
            case 4107:
                return "olivelite";
            case 4108:
                return "ginkgo";
            case 4109:
                return "begonia";
            case 4110:
                return "phoenix";
            case 4111:
                return "picasso";
            case 4112:
                return "tulip";
            case 4113:
                // getDeviceModelCode gives 4113 both to "joyeuse" and, in the "IN" region, to
                // "curtana", so the reverse lookup uses the same region check: in "IN" 4113
                // returns "curtana", elsewhere "joyeuse".
                return Build.checkRegion("IN") ? "curtana" : "joyeuse";
            case 4114:
                return "curtana";
            // 4115 and 4118 are the non-international and international codes getDeviceModelCode
            // picks for "merlin", so both fall through to one result.
            case 4115:
            case 4118:
                return "merlin";
            case 4116:
                return "atom";
            case 4117:
                return "bomb";
            case 4119:
                return "excalibur";
            case 4120:
                return "lancelot";
            case 4121:
                return "cezanne";
            case 4122:
                return "apollo";
            case 4123:
                return "cannon";
            case 4124:
                return "gauguin";
            case 4125:
                return "lmi";
            case 4126:
                return "ares";
            case 16385:
                return "enuma";
            case 16386:
                return "elish";
            case 16387:
                return "nabu";
            case 4128:
                return "chopin";
            case 4129:
                return "haydn";
            case 4130:
                return "alioth";
            case 4131:
                return "mojito";
            case 8197:
                return "tucana";
            case 8198:
                return "pyxis";
            case 8199:
                return "toco";
            case 8200:
                return "apollo";
            case 8201:
            // 8201 and 8202 are the international codes getDeviceModelCode picks for "gauguin"
            // outside and inside the "IN" region; the non-international 4124 also maps back to
            // "gauguin".
            case 8202:
                return "gauguin";
            case 8203:
                return "haydnin";
            case 8204:
                return "haydn";
            case 8205:
                return "aliothin";
            case 12289:
                return "shark";
            case 12290:
                return "bullhead";
            case 12291:
                return "skywalker";
            case 12292:
                return "darklighter";
            case 12293:
                return "klein";
            case 12294:
                return "mobius";
            // This is a fixed literal, not a resource, so it is not localized the way the name
            // lookups are.
            default:
                return "Unknown";
        }
    }

    /**
     * Picks a resource id for a phone's model name. Manufacturer codes are matched by disjoint
     * inclusive ranges, so the order of the checks does not change the outcome. For every range
     * except the one accepted by ManufacturerCodes.isXiaomiCode, modelCode is ignored and a
     * per-manufacturer generic name is returned. Codes in no range, for example 40, 46 to 49, 76
     * to 79, 96 to 99 or 130 to 139, end at R.string.unrecognized_model.
     */
    private static int getPhoneModelResId(int manufacturerCode, int modelCode) {
        if (manufacturerCode >= 20 && manufacturerCode <= 29) {
            return R.string.vivo_phone;
        } else if (manufacturerCode >= 10 && manufacturerCode <= 19) {
            // Within 10 to 19, only 11 gets a separate resource id; 10 and 12 to 19 share the
            // other one.
            return manufacturerCode == 11 ? R.string.realme_phone : R.string.oppo_phone;
        } else if (manufacturerCode >= 50 && manufacturerCode <= 59) {
            return R.string.meizu_phone;
        } else if (manufacturerCode >= 41 && manufacturerCode <= 45) {
            return R.string.oneplus_phone;
        } else if (manufacturerCode >= 80 && manufacturerCode <= 89) {
            return R.string.zte_phone;
        } else if (manufacturerCode >= 60 && manufacturerCode <= 69) {
            return R.string.nubia_phone;
        } else if (manufacturerCode >= -86 && manufacturerCode <= -77) {
            return R.string.hisense_phone;
        } else if (manufacturerCode >= -96 && manufacturerCode <= -87) {
            // Only -96, the lower bound of this range, gets a distinct resource id; -95 through
            // -87 share the other.
            return manufacturerCode == -96 ? R.string.rog_phone : R.string.asus_phone;
        } else if (manufacturerCode >= 90 && manufacturerCode <= 95) {
            return R.string.smartisan_phone;
        } else if (manufacturerCode >= 70 && manufacturerCode <= 75) {
            return R.string.samsung_phone;
        } else if (manufacturerCode >= 100 && manufacturerCode <= 109) {
            return R.string.lenovo_phone;
        } else if (manufacturerCode >= 110 && manufacturerCode <= 119) {
            return R.string.motorola_phone;
        } else if (manufacturerCode >= 120 && manufacturerCode <= 129) {
            return R.string.nio_phone;
        } else if (manufacturerCode >= 140 && manufacturerCode <= 149) {
            return R.string.honor_phone;
        } else if (ManufacturerCodes.isXiaomiCode(manufacturerCode)) {
            // DeviceModel entries take priority over the switch below, so adding a code there
            // changes the name shown even when a case here also matches.
            if (DeviceModel.containsId(modelCode)) {
                return DeviceModel.getNameResId(modelCode);
            }
            switch (modelCode) {
                case 8193:
                    return R.string.mi_9t;
                case 8194:
                    return R.string.mi_9t_pro;
                case 1:
                    return R.string.xiaomi_9;
                case 2:
                    return R.string.xiaomi_9_se;
                case 3:
                    return R.string.xiaomi_8;
                case 4:
                    return R.string.xiaomi_8_se;
                case 5:
                    return R.string.xiaomi_8_ud;
                case 6:
                    return R.string.xiaomi_8_young;
                case 7:
                    return R.string.xiaomi_8_exp;
                case 8:
                    return R.string.xiaomi_6;
                case 9:
                    return R.string.xiaomi_9_pro;
                case 10:
                    return R.string.xiaomi_6x;
                case 11:
                    return R.string.xiaomi_10_pro;
                case 12:
                    return R.string.xiaomi_10;
                case 13:
                    return R.string.xiaomi_10_lite_5g;
                case 14:
                    return R.string.xiaomi_10_lite;
                case 15:
                    return R.string.xiaomi_10_ultra;
                case 19:
                    return R.string.xiaomi_11;
                case 20:
                    return R.string.xiaomi_11_ultra;
                case 21:
                    return R.string.xiaomi_11_pro;
                case 22:
                    return R.string.xiaomi_11_lite;
                case 23:
                    return R.string.xiaomi_11_lite_ne;
                case 24:
                    return R.string.xiaomi_12;
                case 25:
                    return R.string.xiaomi_12_pro;
                case 26:
                    return R.string.xiaomi_12x;
                case 257:
                    return R.string.xiaomi_mix_2;
                case 258:
                    return R.string.xiaomi_mix_2s;
                case 259:
                    return R.string.xiaomi_mix_3;
                case 260:
                    return R.string.xiaomi_mix_3_5g;
                case 261:
                    return R.string.xiaomi_mix_alpha;
                case 262:
                    return R.string.xiaomi_mix_fold;
                case 263:
                    return R.string.xiaomi_mix_4;
                case 513:
                    return R.string.xiaomi_cc_9;
                case 514:
                    return R.string.xiaomi_cc_9e;
                case 515:
                    return R.string.xiaomi_cc_9_custom;
                case 516:
                    return R.string.xiaomi_cc_9_pro;
                case 517:
                    return R.string.xiaomi_civi;
                case 3841:
                    return R.string.xiaomi_poco_f1;
                case 3842:
                    return R.string.xiaomi_max_3;
                case 3843:
                    return R.string.xiaomi_note_3;
                case 3844:
                    return R.string.xiaomi_poco_m2_pro;
                case 3845:
                    return R.string.xiaomi_poco_m2;
                case 3846:
                    return R.string.xiaomi_poco_x3;
                case 3847:
                    return R.string.xiaomi_poco_f2_pro;
                case 3848:
                    return R.string.xiaomi_poco_f3_gt;
                case 3849:
                    return R.string.xiaomi_poco_x3_gt;
                case 3850:
                    return R.string.xiaomi_poco_f3;
                case 4097:
                    return R.string.redmi_note_7;
                case 4098:
                    return R.string.redmi_note_7_pro;
                case 4099:
                    return R.string.redmi_6;
                case 4100:
                    return R.string.redmi_6a;
                case 4101:
                    return R.string.redmi_6_pro;
                case 4102:
                    return R.string.redmi_7a;
                case 4103:
                    return R.string.redmi_note_5;
                case 4104:
                    return R.string.redmi_k20;
                case 4105:
                    return R.string.redmi_k20_pro;
                case 4106:
                    return R.string.redmi_8;
                case 4107:
                    return R.string.redmi_8a;
                case 4108:
                    return R.string.redmi_note_8;
                case 4109:
                    return R.string.redmi_note_8_pro;
                case 4110:
                    return R.string.redmi_k30;
                case 4111:
                    return R.string.redmi_k30_5g;
                case 4112:
                    return R.string.redmi_note_6_pro;
                case 4113:
                    return R.string.redmi_note_9_pro;
                case 4114:
                    return R.string.redmi_note_9s;
                case 4115:
                    return R.string.redmi_10x_4g;
                case 4116:
                    return R.string.redmi_10x;
                case 4117:
                    return R.string.redmi_10x_pro;
                case 4118:
                    return R.string.redmi_note_9;
                case 4119:
                    return R.string.redmi_note_9_pro_max;
                case 4120:
                    return R.string.redmi_9;
                case 4121:
                    return R.string.redmi_k30_ultra;
                case 4122:
                    return R.string.redmi_k30s;
                case 4123:
                    return R.string.redmi_note_9;
                case 4124:
                    return R.string.redmi_note_9_pro;
                case 4125:
                    return R.string.redmi_k30_pro;
                case 4126:
                    return R.string.redmi_k40_g;
                // 16384 is the code getDeviceModelCode returns for an unlisted tablet, so it maps
                // to a generic tablet name instead of a specific model.
                case 16384:
                    return R.string.pad_device_model_name;
                case 16385:
                    return R.string.mi_pad_5_pro_5g;
                case 16386:
                    return R.string.mi_pad_5_pro;
                case 16387:
                    return R.string.mi_pad_5;
                case 4128:
                    return R.string.redmi_note_10_pro;
                case 4129:
                    return R.string.redmi_k40_pro;
                case 4130:
                    return R.string.redmi_k40;
                case 4131:
                    return R.string.redmi_note_10;
                case 8197:
                    return R.string.mi_note_10;
                case 8198:
                    return R.string.mi_9_lite;
                case 8199:
                    return R.string.xiaomi_note_10_lite;
                case 8200:
                    return R.string.mi_10t;
                case 8201:
                    return R.string.mi_10t_lite;
                case 8202:
                    return R.string.mi_10i;
                case 8203:
                    return R.string.mi_11x_pro;
                case 8204:
                    return R.string.mi_11i;
                case 8205:
                    return R.string.mi_11x;
                case 12289:
                    return R.string.blackshark_1;
                case 12290:
                    return R.string.blackshark_helo;
                case 12291:
                    return R.string.blackshark_2;
                case 12292:
                    return R.string.blackshark_2_pro;
                case 12293:
                    return R.string.blackshark_3;
                case 12294:
                    return R.string.blackshark_3_pro;
                // Any other code, including 65535, gets a generic name. Which one depends on
                // isBlackSharkDevice, which inspects the manufacturer string of the device running
                // this code rather than manufacturerCode, so the same inputs can give different
                // results on different phones.
                default:
                    return isBlackSharkDevice() ? R.string.blackshark_phone : R.string.xiaomi_phone;
            }
        }
        return R.string.unrecognized_model;
    }

    /**
     * Loads the name for getManufacturerResId's id through Context.getString, localized for the
     * current configuration; unmatched codes yield the unrecognized-manufacturer text instead of
     * an exception.
     */
    public static String getManufacturerName(Context context, int manufacturerCode) {
        return context.getString(getManufacturerResId(manufacturerCode));
    }

    /**
     * The manufacturer code decides whether modelCode is consulted at all; see getPhoneModelResId
     * for the ranges and fallbacks.
     */
    public static String getPhoneModelName(Context context, int manufacturerCode, int modelCode) {
        return context.getString(getPhoneModelResId(manufacturerCode, modelCode));
    }

    /**
     * Uses the same ranges as getPhoneModelResId, but checks the isXiaomiCode range third; since
     * the ranges are disjoint the outcome is unchanged. Unlike the model lookup, this never looks
     * at the local device.
     */
    private static int getManufacturerResId(int manufacturerCode) {
        if (manufacturerCode >= 20 && manufacturerCode <= 29) {
            return R.string.vivo;
        } else if (manufacturerCode >= 10 && manufacturerCode <= 19) {
            return manufacturerCode == 11 ? R.string.realme : R.string.oppo;
        } else if (ManufacturerCodes.isXiaomiCode(manufacturerCode)) {
            // Within 30 to 39, only 32 gets its own resource id; 32 is also the value
            // getDeviceModelType returns for the codenames "shark" through "mobius" and when
            // isBlackSharkDevice is true. 30, 31 and 33 to 39 share the other id.
            return manufacturerCode == 32 ? R.string.blackshark : R.string.xiaomi;
        } else if (manufacturerCode >= 50 && manufacturerCode <= 59) {
            return R.string.meizu;
        } else if (manufacturerCode >= 41 && manufacturerCode <= 45) {
            return R.string.oneplus;
        } else if (manufacturerCode >= 80 && manufacturerCode <= 89) {
            return R.string.zte;
        } else if (manufacturerCode >= 60 && manufacturerCode <= 69) {
            return R.string.nubia;
        } else if (manufacturerCode >= -86 && manufacturerCode <= -77) {
            return R.string.hisense;
        } else if (manufacturerCode >= -96 && manufacturerCode <= -87) {
            return manufacturerCode == -96 ? R.string.rog : R.string.asus;
        } else if (manufacturerCode >= 90 && manufacturerCode <= 95) {
            return R.string.smartisan;
        } else if (manufacturerCode >= 70 && manufacturerCode <= 75) {
            return R.string.samsung;
        } else if (manufacturerCode >= 100 && manufacturerCode <= 109) {
            return R.string.lenovo;
        } else if (manufacturerCode >= 110 && manufacturerCode <= 119) {
            return R.string.motorola;
        } else if (manufacturerCode >= 120 && manufacturerCode <= 129) {
            return R.string.nio;
        } else if (manufacturerCode >= 140 && manufacturerCode <= 149) {
            return R.string.honor;
        } else {
            // Any code outside every listed range, for example 40, 46 to 49 or 130 to 139, ends
            // here.
            return R.string.unrecognized_manufacture;
        }
    }

    /**
     * Compares android.os.Build.MANUFACTURER of the device running this code using an exact,
     * case-sensitive equals, so a value that differs only in letter case returns false.
     */
    private static boolean isBlackSharkDevice() {
        String DEVICE_MANUFACTURER = android.os.Build.MANUFACTURER;
        return DEVICE_MANUFACTURER.equals("blackshark");
    }

    /**
     * Maps the local android.os.Build.DEVICE codename to a numeric model code. The DeviceModel
     * table is tried first. Then the switch runs, where some codenames return different codes
     * depending on Build.IS_INTERNATIONAL_BUILD or the "IN" region. Last comes a fallback: 16384
     * for tablets and 65535 for everything else.
     */
    public static int getDeviceModelCode() {
        String DEVICE = android.os.Build.DEVICE;
        // containsCodename guards getIdByCodename, so the id lookup is made only for codenames
        // that table knows.
        if (DeviceModel.containsCodename(DEVICE)) {
            return DeviceModel.getIdByCodename(DEVICE);
        }
        switch (DEVICE) {
            case "beryllium":
                return 3841;
            case "nitrogen":
                return 3842;
            case "jason":
                return 3843;
            case "gram":
                return 3844;
            case "shiva":
                return 3845;
            case "surya":
                return 3846;
            case "lmi":
                // A non-international build gets the first value: "lmi" yields 4125 there and 3847
                // on an international build, and getDeviceCodename maps both back to "lmi".
                return !Build.IS_INTERNATIONAL_BUILD ? 4125 : 3847;
            case "ares":
                return !Build.IS_INTERNATIONAL_BUILD ? 4126 : 3848;
            case "chopin":
                return !Build.IS_INTERNATIONAL_BUILD ? 4128 : 3849;
            case "alioth":
                return !Build.IS_INTERNATIONAL_BUILD ? 4130 : 3850;
            case "grus":
                return 2;
            case "cepheus":
                return 1;
            case "equuleus":
                return 5;
            case "dipper":
                return 3;
            case "laurus":
                return 514;
            case "vela":
                return 515;
            case "mona":
                return 517;
            case "chiron":
                return 257;
            case "andromeda":
                return 260;
            case "polaris":
                return 258;
            case "draco":
                return 261;
            case "perseus":
                return 259;
            case "cetus":
                return 262;
            case "odin":
                return 263;
            case "platina":
                return 6;
            case "star":
                return 20;
            case "mars":
                return 21;
            // "renoir" and "courbet" share 22, and getDeviceCodename(22) returns "renoir", so a
            // round trip starting from "courbet" does not come back to the same codename.
            case "renoir":
            case "courbet":
                return 22;
            case "cas":
                return 15;
            case "cmi":
                return 11;
            case "umi":
                return 12;
            case "sagit":
                return 8;
            case "crux":
                return 9;
            case "monet":
                return 13;
            case "lisa":
                return 23;
            case "cupid":
                return 24;
            case "zeus":
                return 25;
            case "ursa":
                return 7;
            case "vangogh":
                return 14;
            case "venus":
                return 19;
            case "psyche":
                return 26;
            case "wayne":
                return 10;
            case "pyxis":
                // "pyxis" yields 513 on a non-international build and 8198 on an international
                // one; getDeviceCodename maps both back to "pyxis".
                return !Build.IS_INTERNATIONAL_BUILD ? 513 : 8198;
            case "davinci":
                return !Build.IS_INTERNATIONAL_BUILD ? 4104 : 8193;
            case "raphael":
                return !Build.IS_INTERNATIONAL_BUILD ? 4105 : 8194;
            case "phoenix":
                return 4110;
            case "picasso":
                return 4111;
            case "davinciin":
                return 4104;
            case "raphaelin":
                return 4105;
            case "tulip":
                return 4112;
            case "joyeuse":
                return 4113;
            case "curtana":
                // Inside the "IN" region "curtana" shares 4113 with "joyeuse"; elsewhere it gets
                // 4114, which maps back only to "curtana".
                return Build.checkRegion("IN") ? 4113 : 4114;
            case "merlin":
                return !Build.IS_INTERNATIONAL_BUILD ? 4115 : 4118;
            case "atom":
                return 4116;
            case "bomb":
                return 4117;
            case "excalibur":
                return 4119;
            case "lancelot":
                return 4120;
            case "cezanne":
                return 4121;
            case "apollo":
                return !Build.IS_INTERNATIONAL_BUILD ? 4122 : 8200;
            case "cannon":
                return 4123;
            case "gauguin":
                // Three outcomes: 4124 on a non-international build, otherwise 8202 in the "IN"
                // region and 8201 outside it.
                return !Build.IS_INTERNATIONAL_BUILD ? 4124 : Build.checkRegion("IN") ? 8202 : 8201;
            case "haydn":
                return !Build.IS_INTERNATIONAL_BUILD ? 4129 : 8204;
            case "haydnin":
                return 8203;
            case "aliothin":
                return 8205;
            case "enuma":
                return 16385;
            case "elish":
                return 16386;
            case "nabu":
                return 16387;
            case "lavender":
                return 4097;
            case "violet":
                return 4098;
            case "cereus":
                return 4099;
            case "cactus":
                return 4100;
            case "sakura":
            case "sakura_india":
                return 4101;
            case "pine":
                return 4102;
            case "whyred":
                return 4103;
            case "olive":
                return 4106;
            case "olivelite":
                return 4107;
            case "ginkgo":
                return 4108;
            case "begonia":
                return 4109;
            case "sirius":
                return 4;
            case "tucana":
                return !Build.IS_INTERNATIONAL_BUILD ? 516 : 8197;
            case "bullhead":
                return 12290;
            case "skywalker":
                return 12291;
            case "darklighter":
                return 12292;
            case "klein":
                return 12293;
            case "mobius":
                return 12294;
            case "shark":
                return 12289;
            case "toco":
                return 8199;
            // "mojito" and "sunny" share 4131, which getDeviceCodename maps back to "mojito".
            case "mojito":
            case "sunny":
                return 4131;
        }
        // Reached only when neither DeviceModel nor the switch knows the codename. Tablets, as
        // judged by DeviceUtil.isTablet, get 16384, which getPhoneModelResId turns into a generic
        // tablet name. Anything else gets 65535, which has no case in either name lookup.
        // "yunluo", "dagu" and "yudi" appear only in getDeviceModelType, so their code always
        // comes from this fallback.
        if (DeviceUtil.isTablet()) {
            return 16384;
        }
        // Unknown device
        return 65535;
    }

    /**
     * Classifies the local device into a model type byte: DeviceModel.getDefaultVersion when the
     * codename is in that table, otherwise 30, 31, 32 or 33 from the switch or the fallbacks
     * below. Each literal returned here lies in the 30 to 39 range accepted by
     * ManufacturerCodes.isXiaomiCode, and isSupportedModelType accepts 30, 31 and 32 but not 33.
     */
    public static byte getDeviceModelType() {
        String DEVICE = android.os.Build.DEVICE;
        if(DeviceModel.containsCodename(DEVICE)) {
            return DeviceModel.getDefaultVersion(DEVICE);
        }
        // 30 and 31 split the phone codenames between them, 32 covers "shark" through "mobius",
        // and 33 covers "enuma", "elish", "nabu", "yunluo", "dagu" and "yudi".
        switch (DEVICE) {
            case "chiron":
            case "andromeda":
            case "polaris":
            case "draco":
            case "perseus":
            case "cetus":
            case "odin":
            case "grus":
            case "cepheus":
            case "equuleus":
            case "dipper":
            case "laurus":
            case "vela":
            case "mona":
            case "star":
            case "mars":
            case "renoir":
            case "courbet":
            case "platina":
            case "cas":
            case "cmi":
            case "umi":
            case "sagit":
            case "crux":
            case "monet":
            case "lisa":
            case "cupid":
            case "zeus":
            case "ursa":
            case "vangogh":
            case "venus":
            case "psyche":
            case "wayne":
            case "pyxis":
            case "tucana":
            case "sirius":
            case "jason":
            case "gram":
            case "shiva":
            case "surya":
            case "beryllium":
            case "nitrogen":
            case "toco":
                return 30;
            case "shark":
            case "bullhead":
            case "skywalker":
            case "darklighter":
            case "klein":
            case "mobius":
                return 32;
            case "davinci":
            case "raphael":
            case "phoenix":
            case "picasso":
            case "davinciin":
            case "raphaelin":
            case "tulip":
            case "joyeuse":
            case "curtana":
            case "merlin":
            case "atom":
            case "bomb":
            case "excalibur":
            case "lancelot":
            case "cezanne":
            case "apollo":
            case "cannon":
            case "gauguin":
            case "haydn":
            case "haydnin":
            case "lmi":
            case "ares":
            case "chopin":
            case "alioth":
            case "mojito":
            case "sunny":
            case "lavender":
            case "violet":
            case "cereus":
            case "cactus":
            case "sakura":
            case "sakura_india":
            case "pine":
            case "whyred":
            case "olive":
            case "olivelite":
            case "ginkgo":
            case "begonia":
            case "aliothin":
                return 31;
            case "enuma":
            case "elish":
            case "nabu":
            case "yunluo":
            case "dagu":
            case "yudi":
                return 33;

        }
        // The order of these checks matters: the manufacturer check runs before the tablet check,
        // so an unlisted tablet for which isBlackSharkDevice is true gets 32, not 33. Any other
        // unlisted device gets 30.
        if(isBlackSharkDevice()) {
            return 32;
        } else if(DeviceUtil.isTablet()) {
            return 33;
        }
        return 30;
    }

    /**
     * Static predicates over raw code values; it is abstract only so that it is not instantiated.
     */
    public static abstract class ManufacturerCodes {

        /**
         * Inclusive range 30 to 39; getManufacturerResId and getPhoneModelResId both rely on it to
         * choose the branch that tells individual models apart.
         */
        public static boolean isXiaomiCode(int code) {
            return code >= 30 && code <= 39;
        }

        /**
         * Accepts exactly 30, 31 and 32. 33, which getDeviceModelType returns for tablets, is
         * rejected, as is every other value from 34 to 39.
         */
        public static boolean isSupportedModelType(int typeCode) {
            return (typeCode == 30 || typeCode == 31 || typeCode == 32);
        }

    }

}
