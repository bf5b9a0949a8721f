/*
 * Builds the bank-host settings for the mPOS layer from the pin pad controller's stash string and
 * GT code, reporting BT as the transport protocol and TCP or SSL as the connection type.
 */
package com.mirivo.plugin.mpos;

import com.mirivo.sdk.mpos.MposBankHost;
import com.mirivo.sdk.wallete.pinpad.PinpadController;

import java.io.IOException;

final class PinpadBankHost extends MposBankHost {
    
    private final HostConnectionType type;
    
    PinpadBankHost(PinpadController controller)     {
        int type = 0;
        try {
            String stash = controller.getStash();
            if(stash.length()==0) 
                throw new IllegalArgumentException("Stash is empty");
            
            // The stash must split on colons into exactly three fields, host:port:type; for
            // example "host:443:1" sets port 443 and type 1.
            String[] parts = stash.split(":");
            super.mGTID = controller.getGtCode(); 
            
            if(parts.length!=3)
                throw new IllegalArgumentException("Host string format is invalid");
             
            super.mIpAddress = parts[0];
            super.mTcpPort = Integer.parseInt(parts[1]);
            type = Integer.parseInt(parts[2]);
            
        } catch (IOException ex) {
            // keep the default host values
        }
        // Type 0, which is also what remains when an IOException skips parsing, gives TCP; any
        // other value gives SSL.
        this.type = (type==0) ? HostConnectionType.TCP : HostConnectionType.SSL;
    }
    
    @Override
    public HostTransportProtocol getHostTransportProtocol() {
        return HostTransportProtocol.BT;
    }

    @Override
    public HostConnectionType getHostConnectionType() {
        return type;
    }
}
