/*
 * Describes a video device on top of Device's id, name and status, adding a level, a description
 * and two VideoOptions bit sets. deviceQualities answers capability queries for the device, and
 * publishedQualities holds what is published. The second constructor builds the published set from
 * a camera capability and codec instead of a raw int.
 */
package cn.priladex.avd;

public class VideoDevice extends Device {
   protected int level;
   protected String description;
   
   protected VideoDeviceOptions deviceQualities;
   protected PublishVideoOptions publishedQualities;
   
   protected VideoDevice(String id, String name, int level,
   		String description, DeviceStatus status, int deviceQualities, int publishedQualities) {
   	super (id, name, status);
   	this.level = level;
   	this.description = null == description ? "" : description;
   	
   	// Both option objects wrap the raw ints; their meaning is read back through VideoOptions'
   	// native calls.
   	this.deviceQualities = new VideoDeviceOptions(deviceQualities);
   	this.publishedQualities = new PublishVideoOptions(publishedQualities);
   }
   
   protected VideoDevice(String id, String name, int level,
          	String description, DeviceStatus status, int deviceQualities, MVideo.CameraCapability cap, VideoOptions.VideoCodec codec) {
      	super (id, name, status);
      	this.level = level;
      	this.description = null == description ? "" : description;
      	
      	this.deviceQualities = new VideoDeviceOptions(deviceQualities);
      	this.publishedQualities = new PublishVideoOptions(cap, codec);
   }
   
   public int getLevel() {
   	return this.level;
   }
   
   public void setLevel(int level){
		this.level = level;
	}
   
   public String getDescription() {
   	return this.description;
   }
   
   public void setDescription(String description){
		this.description = null == description ? "" : description;
	}
   
   public VideoDeviceOptions getDeviceQualities() {
   	return this.deviceQualities;
   }
   
   public PublishVideoOptions getPublishedQualities(){
   	return this.publishedQualities;
   }

   /**
    * Replaces the published set by reference, and toString then reads its value; deviceQualities
    * has no setter.
    */
   public void setPublishedQualities(PublishVideoOptions value) {
	   this.publishedQualities = value;
   }
   
   @Override
 	public String toString() {
 		return "VD:" + super.toString() + ",level=" + this.level + 
 				",description=" + this.description +
 				",device=" + this.deviceQualities.getValue() +
 				",published=" + this.publishedQualities.getValue();
 	}

}
