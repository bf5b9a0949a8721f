/*
 * Identifies a Bluetooth pin pad by name and address, creates its plugin, and checks hardware
 * address prefixes against a fixed list of supported OUIs.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposDeviceIdentifier;

import java.util.ArrayList;
import java.util.List;

public class WalleteDeviceIdentifier extends MposDeviceIdentifier<WalletePosPlugin> 
{
    private static List<String> mSupportedOUIs = new ArrayList<String>();
    
    static {
        mSupportedOUIs.add("68:AA:D2");
    }
      
    public WalleteDeviceIdentifier(String bluetoothName, String bluetoothAddress) 
    {
        // Only the constructor rejects nulls; the setters below store any value without a check.
        if(bluetoothName==null || bluetoothAddress==null) {
            throw new IllegalArgumentException("args 'name' and 'address' cannot be null");
        }
        mBluetoothName = bluetoothName;
        mBluetoothAddress = bluetoothAddress;
    }

    @Override
    public WalletePosPlugin createPosPlugin() {
        return new WalletePosPlugin();
    }

    @Override
    public void setBluetoothAddress(String bluetoothAddress) {
        mBluetoothAddress = bluetoothAddress;
    }

    @Override
    public void setBluetoothName(String bluetoothName) {
        mBluetoothName = bluetoothName;
    }

    @Override
    public boolean isOUISupported(String OUI) {
        for(String oui : mSupportedOUIs) {
            // The supported entry must start with the argument, so a shorter prefix such as
            // "68:AA" matches while a full six-byte address does not.
            if(oui.startsWith(OUI)) {
                return true;
            }
        }
        return false;
    }
    
}
