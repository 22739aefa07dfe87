/*
 * Parcelable set of send options: two ints and an optional list of device strings. writeToParcel
 * writes the ints and then the list through Parcel.writeSerializable. The Parcel constructor reads
 * the ints and then decodes the list with readStringList, which takes apart the same
 * class-name-plus-bytes form that writeSerializable produces. Field order in the constructor and
 * in writeToParcel must stay aligned.
 */
package com.xiaomi.continuity.messagecenter;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class MessageOptions implements Parcelable {
    public static final Creator<MessageOptions> CREATOR = new Creator<MessageOptions>() {
        @Override
        public MessageOptions createFromParcel(Parcel in) {
            return new MessageOptions(in);
        }

        @Override
        public MessageOptions[] newArray(int size) {
            return new MessageOptions[size];
        }
    };

    private int trustedTypes;
    private int dataDispatch;
    private List<String> deviceListFilter;

    public MessageOptions(Parcel in) {
        trustedTypes = in.readInt();
        dataDispatch = in.readInt();
        deviceListFilter = readStringList(in);
    }

    public MessageOptions() {

    }

    /**
     * Mirrors the layout of Parcel.writeSerializable: a class-name string, then a byte array
     * holding Java serialization output. A null name means a null list was written, so null is
     * returned. A name with no bytes following it is treated as a malformed parcel.
     */
    private static List<String> readStringList(Parcel in) {
        String name = in.readString();
        if (name == null) {
            return null;
        }
        byte[] serialized = in.createByteArray();
        if (serialized == null) {
            throw new BadParcelableException("Missing serialized data for " + name);
        }
        // resolveClass admits only String, String[] and collection classes whose names start with
        // java.util. Any other class in the stream raises InvalidClassException, which the catch
        // below rethrows as BadParcelableException. For example, an ArrayList of strings passes
        // because ArrayList is a java.util collection.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serialized)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                Class<?> clazz = super.resolveClass(desc);
                if (clazz == String.class || clazz == String[].class
                        || (Collection.class.isAssignableFrom(clazz)
                        && clazz.getName().startsWith("java.util."))) {
                    return clazz;
                }
                throw new InvalidClassException(desc.getName(), "unexpected class in string list");
            }
        }) {
            Object value = ois.readObject();
            // The stream may hold any allowed class, so the top object must be a List, and each
            // non-null element must be a String, before the unchecked cast. Null elements are
            // kept.
            if (!(value instanceof List)) {
                throw new BadParcelableException("Serializable is not a List: " + name);
            }
            for (Object item : (List<?>) value) {
                if (item != null && !(item instanceof String)) {
                    throw new BadParcelableException("List element is not a String: " + name);
                }
            }
            return (List<String>) value;
        } catch (IOException | ClassNotFoundException e) {
            throw new BadParcelableException("Failed reading Serializable (name = " + name + "): " + e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * obtain data dispatch
     *
     * @return data dispatch
     */
    public int getDataDispatch() {
        return dataDispatch;
    }

    /**
     * obatin device list
     *
     * @return 设备列表
     */
    public List<String> getDeviceListFilter() {
        return deviceListFilter;
    }

    /**
     * trustedTypes
     *
     * @return {@link TrustedTypes}
     */
    public int getTrustedTypes() {
        return trustedTypes;
    }

    /**
     * set data dispatch
     *
     * @param dataDispatch data dispatch
     */
    public void setDataDispatch(int dataDispatch) {
        this.dataDispatch = dataDispatch;
    }

    /**
     * set device list
     *
     * @param deviceList device list
     */
    public void setDeviceListFilter(List<String> deviceList) {
        this.deviceListFilter = deviceList;
    }

    /**
     * set trustedTypes
     *
     * @param trustedTypes {@link TrustedTypes}
     */
    public void setTrustedTypes(@TrustedTypes int trustedTypes) {
        this.trustedTypes = trustedTypes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(trustedTypes);
        dest.writeInt(dataDispatch);
        // The cast requires the list to be Serializable. A null list is written as a null name,
        // which readStringList turns back into null.
        dest.writeSerializable((Serializable) deviceListFilter);
    }
}
