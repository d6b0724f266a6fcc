package cn.priladex.avd;

public class Device {
	// 设备流状态信息
	public enum DeviceStatus {
		none, ready, // 准备好
		published, // 已发布
		muted, // 已禁音
		;
	}

	// protected 类变量
	protected String id;
	protected String name;
	protected DeviceStatus status;

	/**
	 * A null id or name becomes an empty string. status may stay null.
	 */
	protected Device(String id, String name, DeviceStatus status) {
		this.id = (null == id ? "" : id);
		this.name = (null == name ? "" : name);
		this.status = status;
	}

	// 设备ID
	public String getId() {
		return id;
	}

	/**
	 * Unlike the constructor and setName, this keeps null, so valid() checks for null.
	 */
	public void setId(String id) {
		this.id = id;
	}

	// 设备名
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = (null == name ? "" : name);
	}

	// 设备流状态
	public DeviceStatus getStatus() {
		return status;
	}

	public void setStatus(DeviceStatus status) {
		this.status = status;
	}

	public boolean valid() {
		return (null != id && !id.isEmpty());
	}

	// because only use id field in list for storge.
	@Override
	public boolean equals(Object obj) {
		// A null or non-Device argument returns false.
		Device objd = obj instanceof Device ? (Device) (obj) : null;
		if (null == objd) return false;
		return java.util.Objects.equals(objd.getId(), getId());
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hashCode(id);
	}

	@Override
	public String toString() {
		return "Device: id=" + id + ",status=" + status + ",name=" + name;
	}
}
