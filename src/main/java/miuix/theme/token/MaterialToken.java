/*
 * Describes a theme material as a flat record of optional groups (colours with an optional
 * alternate set, shape, state and 21 metrics) and copies it through an Android Parcel. Each group
 * is marked by an int that is above zero when the group is present. writeToParcel and the Parcel
 * constructor must walk the groups in the same order and skip the same groups, or every later read
 * is misaligned. Builder fills a token made with the private constructor, and build hands over
 * that same instance.
 */
package miuix.theme.token;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import graphics.blend.BlendModeConfig;

public class MaterialToken implements Parcelable {

    /**
     * Written first and read first; it is the only field fixed at construction.
     */
    public final int                kind;

    public String           tokenName;

    public String           variant;

    /**
     * Presence flags: a value above zero means the group follows in the parcel. Each flag is
     * written as stored and tested with > 0 on both sides, so a negative value means absent.
     */
    public int              hasColors = 0;
    public int[]            primaryColors;
    public int[]            primaryStops;
    public float[]          primaryOffsets;
    public int              hasAltColors = 0;
    public int[]            altColors;
    public int[]            altStops;
    public float[]          altOffsets;

    public int              hasShape = 0;
    public int              shapeWidth;
    public int              shapeHeight;
    public int              shapeRadius;
    public int              shapeStart;
    public int              shapeEnd;
    public float[]          shapeValues;

    public int              hasState = 0;
    public int              stateId;
    public float            stateAlpha = 0.0f;
    public float            stateScale = 0.0f;
    public float            stateOffset = 0.0f;
    /**
     * Starts at 1, unlike the other state values, so a token with no state group still holds a
     * weight of 1.
     */
    public float            stateWeight = 1.0f;

    public int              hasMetrics = 0;
    public float            metric1 = 0.0f;
    public float            metric2 = 0.0f;
    public float            metric3 = 0.0f;
    public float            metric4 = 0.0f;
    public float            metric5 = 0.0f;
    public float            metric6 = 0.0f;
    public float            metric7 = 0.0f;
    public float            metric8 = 0.0f;
    public float            metric9 = 0.0f;
    public float            metric10 = 0.0f;
    public float            metric11 = 0.0f;
    public float            metric12 = 0.0f;
    public float            metric13 = 0.0f;
    public float            metric14 = 0.0f;
    public float            metric15 = 0.0f;
    public float            metric16 = 0.0f;
    public float            metric17 = 0.0f;
    public float            metric18 = 0.0f;
    public float            metric19 = 0.0f;
    public float            metric20 = 0.0f;
    public float            metric21 = 0.0f;

    /**
     * Only Builder calls this; names default to null until setNames runs.
     */
    private MaterialToken(int fullKind) {
        kind = fullKind;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each array has an explicit
     * count first; a count of 0 skips the array and leaves the field null.
     */
    public MaterialToken(Parcel m) {
        kind = m.readInt();
        tokenName = m.readString();
        variant = m.readString();

        if ((hasColors = m.readInt()) > 0) {
            int len;
            if ((len = m.readInt()) > 0) {
                primaryColors = new int[len];
                // readIntArray checks the array length stored by writeIntArray against this
                // preallocated size, so the explicit count and the array must match.
                m.readIntArray(primaryColors);
            }
            if ((len = m.readInt()) > 0) {
                primaryStops = new int[len];
                m.readIntArray(primaryStops);
            }
            if ((len = m.readInt()) > 0) {
                primaryOffsets = new float[len];
                m.readFloatArray(primaryOffsets);
            }

            // The alternate set is only present inside the colour group; when hasColors is not
            // positive, hasAltColors keeps its default of 0.
            if ((hasAltColors = m.readInt()) > 0) {
                if ((len = m.readInt()) > 0) {
                    altColors = new int[len];
                    m.readIntArray(altColors);
                }
                if ((len = m.readInt()) > 0) {
                    altStops = new int[len];
                    m.readIntArray(altStops);
                }
                if ((len = m.readInt()) > 0) {
                    altOffsets = new float[len];
                    m.readFloatArray(altOffsets);
                }
            }
        }

        if ((hasShape = m.readInt()) > 0) {
            shapeWidth = m.readInt();
            shapeHeight = m.readInt();
            shapeRadius = m.readInt();
            shapeStart = m.readInt();
            shapeEnd = m.readInt();
            int len = m.readInt();
            if (len > 0) {
                shapeValues = new float[len];
                m.readFloatArray(shapeValues);
            } else {
                shapeValues = null;
            }
        }

        // If the state group is absent, the field defaults stay, including stateWeight 1.
        if ((hasState = m.readInt()) > 0) {
            stateId = m.readInt();
            stateAlpha = m.readFloat();
            stateScale = m.readFloat();
            stateOffset = m.readFloat();
            stateWeight = m.readFloat();
        }

        if ((hasMetrics = m.readInt()) > 0) {
            metric1 = m.readFloat();
            metric2 = m.readFloat();
            metric3 = m.readFloat();
            metric4 = m.readFloat();
            metric5 = m.readFloat();
            metric6 = m.readFloat();
            metric7 = m.readFloat();
            metric8 = m.readFloat();
            metric9 = m.readFloat();
            metric10 = m.readFloat();
            metric11 = m.readFloat();
            metric12 = m.readFloat();
            metric13 = m.readFloat();
            metric14 = m.readFloat();
            metric15 = m.readFloat();
            metric16 = m.readFloat();
            metric17 = m.readFloat();
            metric18 = m.readFloat();
            metric19 = m.readFloat();
            metric20 = m.readFloat();
            metric21 = m.readFloat();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // For example a name of "card" with variant "dark" gives "card_dark"; with no variant just
        // "card"; with no name, a placeholder plus the hash code in hex.
        if (TextUtils.isEmpty(tokenName)) {
            return "{no token name}@" + Integer.toHexString(hashCode());
        } else if (TextUtils.isEmpty(variant)) {
            return tokenName;
        } else {
            return tokenName + "_" + variant;
        }
    }

    @Override
    public void writeToParcel(Parcel m, int flags) {
        m.writeInt(kind);
        // Null names are written as empty strings, so the reader gets an empty string rather than
        // null.
        m.writeString(TextUtils.isEmpty(tokenName) ? "" : tokenName);
        m.writeString(TextUtils.isEmpty(variant) ? "" : variant);

        m.writeInt(hasColors);
        if (hasColors > 0) {
            // The primary set is written only if both colours and stops are non-empty; otherwise
            // three zero counts stand in for colours, stops and offsets, which the reader skips
            // one by one. For example colours of length 3 with null stops still writes 0, 0, 0.
            if (primaryColors != null && primaryColors.length > 0 &&
                    primaryStops != null && primaryStops.length > 0) {
                m.writeInt(primaryColors.length);
                m.writeIntArray(primaryColors);
                m.writeInt(primaryStops.length);
                m.writeIntArray(primaryStops);
                // A null offsets array and an empty one both write a count of 0 and no array,
                // matching the reader's > 0 test.
                if (primaryOffsets != null) {
                    m.writeInt(primaryOffsets.length);
                    if (primaryOffsets.length > 0) {
                        m.writeFloatArray(primaryOffsets);
                    }
                } else {
                    m.writeInt(0);
                }
            } else {
                m.writeInt(0);
                m.writeInt(0);
                m.writeInt(0);
            }

            // Written only inside the colour group, matching the nested read in the constructor.
            m.writeInt(hasAltColors);
            if (hasAltColors > 0) {
                if (altColors != null && altColors.length > 0 &&
                        altStops != null && altStops.length > 0) {
                    m.writeInt(altColors.length);
                    m.writeIntArray(altColors);
                    m.writeInt(altStops.length);
                    m.writeIntArray(altStops);
                    if (altOffsets != null) {
                        m.writeInt(altOffsets.length);
                        if (altOffsets.length > 0) {
                            m.writeFloatArray(altOffsets);
                        }
                    } else {
                        m.writeInt(0);
                    }
                } else {
                    m.writeInt(0);
                    m.writeInt(0);
                    m.writeInt(0);
                }
            }
        }

        m.writeInt(hasShape);
        if (hasShape > 0) {
            m.writeInt(shapeWidth);
            m.writeInt(shapeHeight);
            m.writeInt(shapeRadius);
            m.writeInt(shapeStart);
            m.writeInt(shapeEnd);
            // shapeEnd and shapeValues are never set by Builder, so built tokens usually write 0
            // and a count of 0 here.
            if (shapeValues != null) {
                m.writeInt(shapeValues.length);
                if (shapeValues.length > 0) {
                    m.writeFloatArray(shapeValues);
                }
            } else {
                m.writeInt(0);
            }
        }

        m.writeInt(hasState);
        if (hasState > 0) {
            m.writeInt(stateId);
            m.writeFloat(stateAlpha);
            m.writeFloat(stateScale);
            m.writeFloat(stateOffset);
            m.writeFloat(stateWeight);
        }

        m.writeInt(hasMetrics);
        if (hasMetrics > 0) {
            m.writeFloat(metric1);
            m.writeFloat(metric2);
            m.writeFloat(metric3);
            m.writeFloat(metric4);
            m.writeFloat(metric5);
            m.writeFloat(metric6);
            m.writeFloat(metric7);
            m.writeFloat(metric8);
            m.writeFloat(metric9);
            m.writeFloat(metric10);
            m.writeFloat(metric11);
            m.writeFloat(metric12);
            m.writeFloat(metric13);
            m.writeFloat(metric14);
            m.writeFloat(metric15);
            m.writeFloat(metric16);
            m.writeFloat(metric17);
            m.writeFloat(metric18);
            m.writeFloat(metric19);
            m.writeFloat(metric20);
            m.writeFloat(metric21);
        }
    }

    /**
     * Lets Parcel.readParcelable and typed list reads rebuild a token through the Parcel
     * constructor.
     */
    public static final Creator<MaterialToken> CREATOR = new Creator<MaterialToken>() {
        @Override
        public MaterialToken createFromParcel(Parcel source) {
            return new MaterialToken(source);
        }

        @Override
        public MaterialToken[] newArray(int size) {
            return new MaterialToken[size];
        }
    };

    /**
     * Sets fields directly on one token; setters may run in any order and each returns this for
     * chaining.
     */
    public static class Builder {
        private MaterialToken token;

        /**
         * setNames turns null names into empty strings.
         */
        public Builder(int kind, String tokenName, String variant) {
            token = new MaterialToken(kind);
            setNames(tokenName, variant);
        }

        /**
         * Returns the same instance each time, so setter calls made after build still change a
         * token already handed out.
         */
        public MaterialToken build() {
            return token;
        }

        /**
         * Uses a fixed 1 by 1 shape with type 0 and stores the radius in shapeStart, the same slot
         * setShape uses for its radius.
         */
        public Builder setCornerSize(int radius) {
            token.hasShape = 1;
            token.shapeWidth = 1;
            token.shapeHeight = 1;
            token.shapeRadius = 0;
            token.shapeStart = radius;
            return this;
        }

        /**
         * The type argument goes into shapeRadius and the radius into shapeStart.
         */
        public Builder setShape(int w, int h, int type, int radius) {
            token.hasShape = 1;
            token.shapeWidth = w;
            token.shapeHeight = h;
            token.shapeRadius = type;
            token.shapeStart = radius;
            return this;
        }

        /**
         * A null config leaves colours unchanged. The config's arrays are stored by reference, not
         * copied, so later edits to them show in the token. When endColors is present but endModes
         * is null or empty, hasAltColors is still 1 and the writer falls back to three zero
         * counts.
         */
        public Builder setPalette(BlendModeConfig config) {
            if (config == null) {
                return this;
            }
            token.hasColors = 1;
            token.primaryColors = config.startColors;
            token.primaryStops = config.startModes;
            token.primaryOffsets = config.startOffsets;
            if (config.endColors != null) {
                token.hasAltColors = 1;
                token.altColors = config.endColors;
                token.altStops = config.endModes;
                token.altOffsets = config.endOffsets;
            } else {
                token.hasAltColors = 0;
            }
            return this;
        }

        /**
         * Turns on the state group; every state value, including the weight, is replaced.
         */
        public Builder setState(int index, float alpha, float scale, float offset, float animWeight) {
            token.hasState = 1;
            token.stateId = index;
            token.stateAlpha = alpha;
            token.stateScale = scale;
            token.stateOffset = offset;
            token.stateWeight = animWeight;
            return this;
        }

        public Builder setNames(String mark, String name) {
            token.tokenName = mark == null ? "" : mark;
            token.variant = name == null ? "" : name;
            return this;
        }

        /**
         * Needs at least 21 values: a shorter array throws ArrayIndexOutOfBoundsException after
         * earlier metrics are already set, a null array throws NullPointerException, and values
         * past index 20 are ignored.
         */
        public Builder setMetrics(float[] metrics) {
            token.hasMetrics = 1;
            token.metric1 = metrics[0];
            token.metric2 = metrics[1];
            token.metric3 = metrics[2];
            token.metric4 = metrics[3];
            token.metric5 = metrics[4];
            token.metric6 = metrics[5];
            token.metric7 = metrics[6];
            token.metric8 = metrics[7];
            token.metric9 = metrics[8];
            token.metric10 = metrics[9];
            token.metric11 = metrics[10];
            token.metric12 = metrics[11];
            token.metric13 = metrics[12];
            token.metric14 = metrics[13];
            token.metric15 = metrics[14];
            token.metric16 = metrics[15];
            token.metric17 = metrics[16];
            token.metric18 = metrics[17];
            token.metric19 = metrics[18];
            token.metric20 = metrics[19];
            token.metric21 = metrics[20];
            return this;
        }
    }
}
