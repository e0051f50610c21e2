/*
 * Holds two raw resource IDs for certificate files as compile-time constants.
 */
package app.pritemex;

import com.gogo.netjetsconnects.R;

public final class CertIds {

    public static final int currentCert = R.raw.ggttreg_ca_25;
    public static final int wildcardCert = R.raw.wildcard_solretra;
}
