/*
 * Describes the pin pad for the mPOS layer; createWith reports the library version as both the
 * plugin name and the firmware, with a fixed product code.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposPosInfo;

public class WalletePosInfo extends MposPosInfo {
    
    WalletePosInfo(String plugin, String productCode, String productFw) 
    {
        super(plugin, productCode, productFw, false);
    }
    
    public static WalletePosInfo createWith(String  libver)
    {
        return new WalletePosInfo(libver, "Bluepad-50", libver);
    }
}
