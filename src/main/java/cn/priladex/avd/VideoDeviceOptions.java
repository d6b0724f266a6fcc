/*
 * Exposes capability queries on a device's option bit set, passing the stored optionset to native
 * code that decodes it.
 */
package cn.priladex.avd;

import java.util.List;

public class VideoDeviceOptions extends VideoOptions {

	protected VideoDeviceOptions(int quaset) {
		super(quaset);
	}
	
	public boolean hasCapability( MVideo.CameraCapability cap) {
        return this.nativedevhasCapability(optionset, cap);
    }
    
    public List<MVideo.CameraCapability> getCapabilities() {
        return this.nativedevgetCapabilities(optionset);
    }
	
}
