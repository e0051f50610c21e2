// Stand-in for the native G.729 codec binding (not served in a registry): there is no native codec here.
package org.swig.g729;

public class g729CodecJNI {
    public static void pjmediaG729Init() {
    }
}
