/*
 * Pairs a destination File with the name chosen for it.
 */
package com.miui.mishare.connectivity.pc.receive;

import java.io.File;

public class ReceiveTarget {
    public File file;
    public String name;
}
