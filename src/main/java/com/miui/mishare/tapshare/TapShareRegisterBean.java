/*
 * Parcelable carrying a list of integer items and an int state, and built only by CREATOR from a
 * Parcel. The constructor reads the list and then the state, which is the order writeToParcel
 * writes them.
 */
package com.miui.mishare.tapshare;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TapShareRegisterBean implements Parcelable {
    private List<Integer> items = new ArrayList();
    private int state = 0;

    protected TapShareRegisterBean(Parcel in) {
        // readList appends into the list already created by the field initializer, so items is
        // never null after construction.
        in.readList(items, Integer.class.getClassLoader());
        state = in.readInt();
    }

    public static final Creator<TapShareRegisterBean> CREATOR = new Creator<TapShareRegisterBean>() {
        @Override
        public TapShareRegisterBean createFromParcel(Parcel in) {
            return new TapShareRegisterBean(in);
        }

        @Override
        public TapShareRegisterBean[] newArray(int size) {
            return new TapShareRegisterBean[size];
        }
    };

    /**
     * Returns the live list, so changes a caller makes to it are what writeToParcel later sends.
     */
    public List<Integer> getItems() {
        return this.items;
    }

    /**
     * Only a state of exactly 1 counts as active; for example 0, the default, or 2 both give
     * false.
     */
    public boolean isStateActive() {
        return state == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
        dest.writeInt(state);
    }
}
