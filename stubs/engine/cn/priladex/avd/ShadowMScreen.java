package cn.priladex.avd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import cn.priladex.avd.AvdServer.Callback;
import cn.priladex.avd.AvdServer.RoomState;
import cn.priladex.avd.AvdServer.Screen;

/**
 * Stand-in for MScreen's native half: the room's shared screens, their subscriptions and
 * renders, kept in {@link AvdServer}. The local user's screen shows the frames of its
 * LocalVideoSource's feed.
 */
@Implements(MScreen.class)
public class ShadowMScreen extends ShadowModule {
	@Implementation
	protected long nativeCreateListener(MScreen.Listener l) {
		rs().screenListener = l;
		return AvdServer.handle(l);
	}

	@Implementation
	protected void nativeFreeListener(long nativelistener) {
		RoomState rs = rs();
		if (rs.screenListener == AvdServer.object(nativelistener)) rs.screenListener = null;
		AvdServer.free(nativelistener);
	}

	/** The local user's screen from a source: the participants are told. */
	@Implementation
	protected int nativePublishedScreen2(MScreen.ScreenWindow device, MVideo.CameraCapability capability,
			long sourcePointer) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		Object feed = AvdServer.object(sourcePointer);
		if (null == device || null == capability || !(feed instanceof AvdServer.VideoFeed)) return ErrorCode.Err_Invalid_Arg;
		if (rs.screens.containsKey(device.getId())) return ErrorCode.Err_Duplicate_Publish;
		String codec = AVDEngine.instance().getOption(AVDEngine.Option.eo_video_codec_priority);
		Screen s = new Screen(device.getId(), rs.selfId(), device.getName(), capability,
				"h264".equals(codec) ? VideoOptions.VideoCodec.codec_h264 : VideoOptions.VideoCodec.codec_vp8,
				(AvdServer.VideoFeed) feed);
		rs.screens.put(s.deviceId, s);
		rs.devices.put(s.deviceId, s.ownerId);
		rs.tellParticipants(s.ownerId, "publishScreen:" + s.deviceId + ":" + capability.getWidth() + "x"
				+ capability.getHeight() + "@" + capability.getMaxFPS());
		return ErrorCode.AVD_OK;
	}

	/** It names no screen: every screen of the local user is taken off. */
	@Implementation
	protected int nativeUnPublishedScreen() {
		RoomState rs = rs();
		int n = 0;
		for (Screen s : new ArrayList<>(rs.screens.values())) {
			if (!rs.joined() || !s.ownerId.equals(rs.selfId())) continue;
			rs.unpublishScreen(s);
			n++;
		}
		return 0 == n ? ErrorCode.Err_Wrong_Status : ErrorCode.AVD_OK;
	}

	@Implementation
	protected List<MScreen.ScreenWindow> nativegetPublishedScreens() {
		return windows(false);
	}

	@Implementation
	protected List<MScreen.ScreenWindow> nativegetSubscribedScreens() {
		return windows(true);
	}

	private List<MScreen.ScreenWindow> windows(boolean subscribedOnly) {
		List<MScreen.ScreenWindow> list = new ArrayList<>();
		for (Screen s : rs().screens.values()) {
			if (!subscribedOnly || s.subscribed) list.add(s.toWindow());
		}
		return list;
	}

	@Implementation
	protected boolean nativeisScreenSubscribed(String scrid) {
		Screen s = rs().screens.get(scrid);
		return null != s && s.subscribed;
	}

	@Implementation
	protected int nativesubscribe(String deviceid) {
		return subscription(deviceid, true);
	}

	@Implementation
	protected int nativeunsubscribe(String deviceid) {
		return subscription(deviceid, false);
	}

	/** A participant's screen, (un)subscribed once: the result reaches the listener too. */
	private int subscription(final String deviceId, final boolean subscribe) {
		RoomState rs = rs();
		if (!rs.joined()) return ErrorCode.Err_Wrong_Status;
		Screen s = rs.screens.get(deviceId);
		if (null == s) return ErrorCode.Err_Not_Found;
		if (s.ownerId.equals(rs.selfId())) return ErrorCode.Err_Invalid_Arg;
		if (s.subscribed == subscribe) return ErrorCode.Err_Wrong_Status;
		s.subscribed = subscribe;
		rs.toScreen(new Callback<MScreen.Listener>() {
			public void call(MScreen.Listener l) {
				if (subscribe) l.onSubscribeResult(ErrorCode.AVD_OK, deviceId);
				else l.onUnsubscribeResult(ErrorCode.AVD_OK, deviceId);
			}
		});
		return ErrorCode.AVD_OK;
	}

	/** The local user's screen or a subscribed one is shown in the render. */
	@Implementation
	protected int nativeattachRender(String srcid, long screenwindowrenderPointer) {
		RoomState rs = rs();
		Screen s = rs.screens.get(srcid);
		Object r = AvdServer.object(screenwindowrenderPointer);
		if (!(r instanceof AvdServer.Render)) return ErrorCode.Err_Invalid_Arg;
		if (null == s) return ErrorCode.Err_Not_Found;
		if (!s.subscribed && !s.ownerId.equals(rs.selfId())) return ErrorCode.Err_Wrong_Status;
		s.feed.attach((AvdServer.Render) r);
		return ErrorCode.AVD_OK;
	}

	@Implementation
	protected int nativedetachRender2(long screenwindowrenderPointer) {
		Object r = AvdServer.object(screenwindowrenderPointer);
		for (Screen s : rs().screens.values()) {
			if (s.feed.renders.remove(r)) return ErrorCode.AVD_OK;
		}
		return ErrorCode.Err_Not_Found;
	}

	/** The local user's screen only: its participants get the level and description. */
	@Implementation
	protected int nativeupdateScreenData(String srcid, int degreestatus, String data) {
		RoomState rs = rs();
		Screen s = rs.screens.get(srcid);
		if (null == s) return ErrorCode.Err_Not_Found;
		if (!s.ownerId.equals(rs.selfId())) return ErrorCode.Err_Invalid_Arg;
		s.level = degreestatus;
		s.description = null == data ? "" : data;
		rs.tellParticipants(s.ownerId, "screenData:" + srcid + ":" + degreestatus + ":" + s.description);
		return ErrorCode.AVD_OK;
	}
}
