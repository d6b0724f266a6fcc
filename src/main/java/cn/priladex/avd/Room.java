/*
 * Wraps a native room handle in a Java API and keeps a static registry so each trimmed room id
 * maps to one Room instance. Most public methods forward to native calls. Native events come in
 * through SDKListener, which turns each one into a Message for a Handler bound to the main looper.
 * That handler then calls the per-join result listener or the app's Listener on the main thread.
 * Joining creates the native listener bridge on demand and registers a network receiver that asks
 * native code to reconnect. leave, close and dispose unregister that receiver, and destoryRoom
 * tears down in a fixed order: modules, leave, registry removal, native release.
 */
package cn.priladex.avd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 
 * 
 * 房间 
 * 
 */
public class Room {

	private static final String TAG = "Room";

	/**
	 * Zero means no native room or an already released one; the constructor throws on zero, and
	 * dispose returns at once when it finds zero, so a second dispose does nothing.
	 */
	private long nativeobj; //保存Native的Room指针
	/**
	 * Stays 0 until initNativeListener creates the bridge; dispose frees it and resets it to 0.
	 */
	private long nativeListener; //保存Native的JavaListener指针

	/**
	 * The constructor treats a return of 0 as failure and throws.
	 */
	private static native long nativeobtain(String roomId);
	private static native void nativerelease(long nativeroom);

	/**
	 * Wraps listener4native, not the app listener, so the app can swap listeners through
	 * setListener without replacing the native bridge.
	 */
	private static native long nativeCreateListener(Listener javalist);
	private static native void nativeFreeListener(long nativeListener);
	private native int nativesetListener(long listener);

	private native int nativejoin(User user, String appRoomPwd);//加入房间
	private native int nativejoinWithToken(User user, String appRoomPwd, String appToken);
	private native int nativeleave(int reason); 
	private native int nativeclose();
	private native int nativereJoin();//加入房间 重试
	private native int nativereConnect();//重新连接
	private native int nativekickoutUser(int reason,  String userId);
	private native boolean nativeisWorking();
	private native int nativeupdateRoomStatus(int status);//RoomStatus
	private native RoomInfo.RoomStatus nativegetRoomStatus();//RoomStatus
	private native String nativegetRoomId();
	private native String nativegetAppRoomId();
	private native String nativeGetRoomName();
	private native String nativegetRoomTopic();
	private native RoomInfo nativegetRoomInfo();
	private native int nativesendPublicData(byte[] data, int len);
	private native int nativesendPrivateData(byte[] data, int len, String toId);
	private native String nativegetAppData(String key);//value;
	private native int nativeupdateAppData(String key, String value);
	private native String nativecreateFakeDeviceID(String fakeId);
	private native int nativeenableStats(boolean isEnable);//开启或关闭统计数据
	private native NetworkStats.RoomStats nativegetRoomStats();
	private native NetworkStats.MediaStats nativegetMediaStats(String fromId);
	private native NetworkStats.MediaStats nativegetAudioStats();
	private native int nativesetOption(int type, String svalue);
	private native String nativegetOption(int type);

	//功能部件
	protected native long nativegetMChat();
	protected native long nativegetMAudio();
	protected native long nativegetMUserManager();
	protected native long nativegetMVideo();
	protected native long nativegetMScreen();
	protected native long nativegetMLocalRecord();
	protected native long nativegetMSvrLive();
	protected native long nativegetMWhiteboard();

	/**
	 * Null until the first successful call into obtain creates it; clearRooms, hasRooms and the
	 * lookup all use it, and it also serves as the lock for registry changes.
	 */
	private static List<Room> rooms=null; //已创建的房间

	/** Room类的静态方法
	 * 用于创建一个Room对象，同一房间号已存在时返回已有对象
	 * @param aroomId 传入的房间号，首尾空格会被去掉。
	 *
	 */
	public static synchronized Room obtain(String aroomId) {

		// Returns null, after logging, when the engine is not working or the id is null; the
		// method is synchronized on the class, so two concurrent calls for one id cannot both
		// construct a Room.
		if(!AVDEngine.instance().isWorking()){
			Tlog.e(TAG, "obtain, AVDEngine not in working.");
			return null;
		}

		if(null == aroomId){
			Tlog.e(TAG, "obtain, roomId is null.");
			return null;
		}
		// Trimming makes " 100 " and "100" resolve to the same Room, because the lookup compares
		// against each room's native room id.
		String roomId=aroomId.trim();
		Tlog.d(TAG, "obtain, roomId:"+roomId+",rooms="+(null==rooms?"0":rooms.size()));

		//-1. 安全检查
		if(null==rooms){
			// Lazy creation happens only here, inside the class-synchronized obtain.
			rooms=new LinkedList<Room>();
		}
		Room room=null;

		//0. 检查房间是否已经存在
		synchronized (rooms) {
			// Linear scan that returns the first registered room with an equal id, so repeated
			// obtain calls for one id share one instance and one native room.
			Iterator<Room> it = rooms.iterator();  
			while(it.hasNext()){ 
				Room proom = it.next(); 
				if (proom.getRoomId().equals(roomId)){
					room=proom;
					Log.i(TAG, "obtain1111: room"+room);
					return room;
				}
			}
			room = null;
		}
		//1. new Room
		try {
			// The constructor throws RuntimeException when the native obtain yields 0; catching it
			// here returns null and keeps the failed Room out of the registry.
			room=new Room(roomId);
			Log.i(TAG, "obtain2222: room"+room);
		} catch (Exception e) {
			Tlog.e(TAG, "obtain, new Room exception:"+e.toString());
			return null;
		}
		//2. add room
		synchronized (rooms) {
			rooms.add(room);
		}

		Tlog.v(TAG, "obtain, out:");

		return room;
	}

	protected static void clearRooms(){
		if(null==rooms){
			return;
		}
		Tlog.w(TAG, "clearRooms, rooms:"+rooms.size());
		synchronized (rooms) {			
			//destoryRoom会从rooms中删除，所以遍历副本
			Iterator<Room> it = new LinkedList<Room>(rooms).iterator();  
			// Iterates a copy because destoryRoom removes each room from rooms; the nested
			// synchronized block in destoryRoom re-enters the monitor this thread already holds.
			while(it.hasNext()){ 
				Room room = it.next(); 
				destoryRoom(room);
			}
			// Runs after every room has been destroyed; it only matters for entries destoryRoom
			// did not remove.
			rooms.clear();
		}
	}
	/** Room类的静态方法
	 * 用于销毁一个Room对象
	 */
	public static void destoryRoom(Room room){
		// Teardown order: each module is disposed under its own lock, then leave(0) unregisters
		// the network receiver and clears the app listener, then the room leaves the registry, and
		// only then are native handles freed. A null room returns right after logging.
		Tlog.i(TAG,"destoryRoom, room:"+room);
		if(null==room) return;
		//-1. 安全检查 及 释放
		for(Module mod : room.modules){
			// Holding the module's monitor keeps dispose from running alongside other code that
			// synchronizes on the same module.
			synchronized(mod){
				mod.dispose();
			}
		}
		// Cleared so a later findModule finds nothing for this room.
		room.modules.clear();
		//0. 离开房间
		room.leave(0);

		//1. 删除 rooms
		synchronized (rooms) {
			rooms.remove(room);
			for(Room remaining:rooms)
				Log.i(TAG,"rooms: pose" + remaining);
			Log.i(TAG,"rooms: roomSize" + rooms.size());
		}

		//2.释放指针
		room.dispose();
		Tlog.i(TAG,"destoryRoom, out:");
	}

	/**
	 * Returns false when no room has ever been obtained, because the registry is still null.
	 */
	protected static boolean hasRooms(){
		if(null==rooms){
			return false;
		}
		return !rooms.isEmpty();
	}

	/**连接状态
	 */
	public enum ConnectionStatus {
		/**
		 * SDKListener sends the ordinal in arg1 and the handler rebuilds the value with
		 * values()[arg1], so the constant order must match on both sides.
		 */
		ready, ///<Connection ready to connect
		connecting,///<Connecting
		connected,///<Connected

		connectFailed,///<fail
		dataConnecting,///<connect to data server
		dataConnected,///<connected to data server
	};

	/**房间事件监听器
	 */
	public interface Listener {

		/**加入房间返回
		 * <br>错误码：
		 * <br>0：加入房间成功
		 * <br>1008：AVD_ERROR_PARA 错误的参数，一般是Android SDK参数错误
		 * <br>1050：AVD_ERROR_RoomPassword 房间密码错误
		 * <br>1051：AVD_ERROR_RoomFull 房间满员了
		 * <br>1056：AVD_ERROR_RoomLocked 房间被锁了
		 * <br>1053：AVD_ERROR_RoomClosed 房间被关了
		 * <br>1052：AVD_ERROR_RoomNotStart 房间未开启
		 * <br>1057：AVD_ERROR_RoomNetwork 房间网络不佳
		 * <br>1055：AVD_ERROR_UserId userId被占了
		 * @param result 错误码
		 */
		void onJoinResult(int result);
		///加入房间返回

		/**房间被关闭了
		 * @param reason 错误码，AVD_UserLeftReason
		 * @param userId 
		 */
		void onLeaveIndication(int reason, String userId);
		///房间被关闭了

		/**发布数据（公有数据区）,广播通知与自己在同一房间内的用户。
		 * 
		 * @param appdata 数据内容
		 * @param fromId 数据来源，userId
		 */
		void onPublicData(byte[] appdata, int len, String fromId);

		/**发布数据（私有数据区）,向房间内的特定用户发送数据
		 * 
		 * @param appdata 数据内容
		 * @param fromId 数据来源，userId
		 * 
		 */
		void onPrivateData(byte[] appdata, int len, String fromId);

		/**更新房间数据
		 * 
		 * @param key 应用定义数据
		 * @param value value 为 key 的数据ID
		 */
		void onAppDataNotify(String key, String value);

		/**房间状态改变
		 * 
		 * @param status
		 */
		void onRoomStatusNotify(RoomInfo.RoomStatus status);

		/**连接状态
		 * 
		 * @param status
		 */
		void onConnectionStatus(ConnectionStatus status);

		/**
		 * 收邀请状态改变 实现AVD_InivitationListener
		 * 这里只有主播端收到广播通知 需要调接口接受邀请回调给观众
		 * 
		 * @param type
		 * @param roomId
		 * @param addr
		 * @param status
		 * @param msg
		 */
		void onOutgoingInviteStatusNotify(int type, String roomId, String addr, int status, String msg);
	};

	public enum OutgoingInviteType { //发邀请类型
	}

	public enum OutgoingStatus { //发邀请状态
	}

	/**
	 * The app's listener; it is set by setListener and cleared by leave, close, a failed join
	 * result and dispose. While it is null, the handler drops every message except the join
	 * result.
	 */
	private Listener listener4cb=null; //这是回调的 javalistener
	/**
	 * Bound to the main looper by initHandler_main; SDKListener discards events while this is
	 * null, including after dispose.
	 */
	private Handler listenerHandler=null; 
	/**
	 * The Java object handed to native code; it only forwards events to listenerHandler.
	 */
	private SDKListener listener4native=null;//用于Native Listener的java实现

	/**
	 * Created in the constructor with this room and nulled by dispose.
	 */
	private MVideo.LocalCameraSwitch loccameraSwitch=null;//切换摄像头
	//切换相机
	protected MVideo.LocalCameraSwitch getLocalCameraSwith(){
		// Only logs; callers still receive null after dispose.
		if(null==loccameraSwitch){
			Tlog.e(TAG,"Room, getLocalCameraSwith null.");
		}
		return loccameraSwitch;
	}

	/**
	 * The handler is set up before the native room exists, so listener4native and listenerHandler
	 * are ready before any native call.
	 */
	private Room(String roomId) {
		//1.初始化Handler
		initHandler();
		//2.获取房间指针
		nativeobj = nativeobtain(roomId);
		// obtain catches this and returns null.
		if (0 == nativeobj) {
			throw new RuntimeException("Failed to Create Room!");	
		}
		loccameraSwitch=new MVideo.LocalCameraSwitch(this);

		Tlog.i(TAG, "Room, roomId:"+roomId+"this="+this+",nativeobj="+nativeobj);
	}

	/**
	 * Each ordinal is passed to nativesetOption and nativegetOption, so the order matters;
	 * ro_video_mixerdata_callback_format is handled only in Java and never reaches native code.
	 */
	public static enum Option {
		//房间
		ro_video_drop_data,//boolean
		ro_audio_drop_data,//boolean
		ro_media_use_dtls,//boolean
		ro_room_reconnect_times,//number
		ro_room_connect_timeout,//number
		ro_audio_auto_subscribe,//boolean
		ro_audio_option_codec,//boolean
		ro_audio_mixerdata_callback_buffered,//boolean
		ro_video_default_camera,//number
		ro_room_auto_rejoin,//boolean
		ro_room_rejoin_times,//number
		ro_room_options_apply,//binary
		//视频
		ro_video_mixerdata_callback_format,//I420（默认）, NV21 ,YV12 ,NV12
	};

	/** 
	 * 设置房间监听器。 
	 * RoomStatus状态在三种情况下触发; 1、修改状态成功触发；2、由其他在线主播更改状态触发；3、观众加入房间时主播没开播后续主播开播前触发。
	 * 
	 * @param listener Room监听器 
	 * @return 始终返回0 
	 */
	public int setListener(Listener listener) {
		// A null listener only stops delivery and leaves the native bridge attached. A non-null
		// one creates the bridge on first use. The result is always 0.
		Tlog.d(TAG, "setListener, nativeRoom:"+nativeobj+",listener:"+listener);

		listener4cb = listener;//保存人家的listener指针
		
		if(null!=listener)
			initNativeListener();
		Tlog.v(TAG, "setListener, out:");
		return 0;
	}

	private void initNativeListener(){
		// The guard keeps one native listener per room, however many times setListener or join
		// run.
		if(0!=nativeListener) return;
		//1. 创建C的Listener
		nativeListener=nativeCreateListener(listener4native);
		//2 设置C的listener 
		nativesetListener(nativeListener);
		Tlog.d(TAG, "initNativeListener, Create nativelistener:"+nativeListener);
	}

	/**
	 * Optional per-join listener; when set, it receives the join result instead of listener4cb.
	 */
	private JoinResultListener joinResult=null;
	/** 
	 * 加入房间，采用分发任务的方式，减少CPP API并发的线程数量。
	 * @param user 用户对象
	 * @param roomPass 房间密码，如果是免费房间，没有密码，roomPass传null或""（空字符串），如果有密码传对应的房间密码。
	 * @param joinresult 可以为null，为null时，使用Room的监听器
	 * @return 返回值为0代表执行成功，执行结果可以在JoinResult中确认。返回1008时代表参数不正确。
	 */
	public int join(User user, String roomPass, JoinResultListener joinresult) {
		// A null user returns Err_Invalid_Arg without any native call; otherwise the Java-side
		// setup in joinJava runs before the native join.
		if(null==user){
			Tlog.w(TAG, "join, user is null.");
			return ErrorCode.Err_Invalid_Arg;
		}
		Tlog.i(TAG, "join, user:"+user.toString()+",joinresult:"+joinresult+"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		int ret=0;
		joinJava(joinresult);		
		ret=nativejoin(user,roomPass);
		Tlog.i(TAG,"join, out:");
		return ret;
	}

	/**
	 * Same steps as the other join, except the token goes to the native join.
	 */
	public int join(User user, String roomPass, JoinResultListener joinresult, String roomToken) {
		if(null==user){
			Tlog.w(TAG, "join, user is null.");
			return ErrorCode.Err_Invalid_Arg;
		}
		Tlog.i(TAG, "joinWithToken, user:"+user.toString()+",joinresult:"+joinresult+"this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		int ret = 0;

		joinJava(joinresult);
		ret = nativejoinWithToken(user, roomPass, roomToken);

		Tlog.i(TAG, "join, out:");

		return ret;
	}

	/**
	 * Overwrites any earlier joinResult, even with null. It builds the native bridge when
	 * setListener was never called, so the join result can still reach the main thread.
	 */
	private void joinJava(JoinResultListener joinresult) {
		joinResult = joinresult;

		if(0 == nativeListener) {
			initNativeListener();
		}

		// Registers the network receiver only if none is registered yet.
		beginNetProber();
	}

	/** 离开房间
	 * @param reason 原因
	 * @return 
	 *  0: 成功
	 *  1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *  1008: AVD_ERROR_PARA 错误的参数 
	 */
	public int leave(int reason) {
		// The Java cleanup runs before the native leave, so the receiver is gone and the app
		// listener is cleared first. Later events other than a join result are then dropped by the
		// handler.
		Tlog.i(TAG,"leave,this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		int ret=0;

		closeleaveJava();

		ret=nativeleave(reason);
		Tlog.i(TAG,"leave, out:"); 
		
		return ret;
	}

	private void closeleaveJava(){
		// If unregisterReceiver throws, the exception is logged and _netProber stays set, so a
		// later cleanup tries again.
		if(null!=_netProber){
			try {
				NetworkProber.instance().unregisterReceiver(_netProber);
				_netProber=null;
			} catch (Exception e) {
				Tlog.e(TAG, "_netProber.unregisterReceiver,Exception e="+e.toString());
			}
		}
		listener4cb=null;
	}

	/** 关闭房间
	 */
	public int close() {
		// Same receiver cleanup as leave, but here listener4cb is cleared only after the native
		// close returns.
		Tlog.i(TAG,"close,this="+this+",nativeobj="+nativeobj+",nativeListener="+nativeListener);
		int ret=0;
		if(null!=_netProber){
			try {
				NetworkProber.instance().unregisterReceiver(_netProber);
				_netProber=null;
			} catch (Exception e) {
				Tlog.e(TAG, "_netProber.unregisterReceiver,Exception e="+e.toString());
			}
		}
		ret=nativeclose();
		listener4cb=null;
		Tlog.i(TAG,"close, out:"); 
		return ret;
	}

	/** 
	 * 加入房间，采用分发任务的方式，减少CPP API并发的线程数量。
	 * 此接口与join的过程，一致
	 * 
	 */
	public int reJoin() {
		Tlog.i(TAG,"reJoin,");
		// Unlike join, this skips joinJava, so joinResult is not changed and no network receiver
		// is registered here.
		return nativereJoin();
	}

	/** 从房间踢出指定用户
	 * @param reason 原因
	 * @param userId 用户ID
	 * @return 
	 *  0: 成功
	 *  1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *  1008: AVD_ERROR_PARA 错误的参数 
	 */
	public int kickoutUser(int reason, String userId) {
		Tlog.i(TAG,"kickoutUser, reason:"+reason+",userId:"+userId);
		int ret=0;
		ret=nativekickoutUser(reason,userId);
		Tlog.v(TAG,"kickoutUser, out:"); 
		return ret;
	}

	/** 房间是否处于工作状态
	 * 
	 */
	public boolean isWorking() {
		return nativeisWorking();
	}

	/** 更新房间状态
	 * @param status 状态值
	 * @return 
	 *  0: 成功
	 *  1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *  1008: AVD_ERROR_PARA 错误的参数  
	 */
	public int updateRoomStatus(RoomInfo.RoomStatus status) {
		Tlog.d(TAG,"updateRoomStatus, status:"+status);
		// Sends the ordinal, so the native side must share the constant order of RoomStatus.
		return nativeupdateRoomStatus(status.ordinal());
	}

	/** 获取房间状态
	 */
	public RoomInfo.RoomStatus getRoomStatus() {
		return nativegetRoomStatus();
	}

	/** 获取房间号
	 */
	public String getRoomId() {
		// obtain matches registry entries through this value.
		return nativegetRoomId();
	} 

	/** 获取房间号  
	 */
	public String getAppRoomId() {
		return nativegetAppRoomId();
	}

	/** 获取房间名、主题、简介
	 */
	public String getRoomName() {
		return  nativeGetRoomName();
	}

	public String getRoomTopic() {
		return nativegetRoomTopic();
	}

	public RoomInfo getRoomInfo() {
		return nativegetRoomInfo();
	}

	/** 发布数据（公有数据区）
	 * @param appdata 数据内容
	 * @return 
	 *  0: 成功
	 *  1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *  1008: AVD_ERROR_PARA 错误的参数  
	 */
	public int sendPublicData(byte[] appdata, int len) {
		Tlog.d(TAG,"sendPublicData len: "+len);
		return nativesendPublicData(appdata, len);
	}

	/** 发布数据（私有数据区）
	 * @param appdata byte[] 数据内容
	 * @param toId 数据目标
	 * @return 
	 *  0: 成功
	 *  1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *  1008: AVD_ERROR_PARA 错误的参数  
	 */
	public int sendPrivateData(byte[] appdata, int len, String toId) {
		Tlog.d(TAG,"sendPrivateData len="+len+", toId="+toId);
		return nativesendPrivateData(appdata, len, toId);
	}

	/**  应用扩充 获取业务数据
	 * @param key 应用定义数据 key 的数据ID
	 */
	public String getAppData(String key) {
		// Concatenating with an empty string turns a null native result into the text "null", so
		// this method never returns null.
		return nativegetAppData(key)+"";
	}

	/**  应用扩充 有人数据更新通知 key 有人更新了 key 应用的 value 数据
	 * @param key 应用定义数据 key 的数据ID
	 * @param value 应用的 value 数据
	 * @return 
	 *  0: 成功
	 *  1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *  1008: AVD_ERROR_PARA 错误的参数
	 */
	public int updateAppData(String key, String value) {
		Tlog.d(TAG,"updateAppData, key:"+key+",value:"+value);
		return nativeupdateAppData(key,value);
	}

	/**  创建伪 DeviceID 伪 DeviceID 服务器端供房间内唯一标识，在游戏中可为“左”、“右”
	 * @param fakeId  伪 deviceId，长度不能超过 24 个字节
	 * 返回伪装dev_id
	 */
	public String createFakeDeviceID(String fakeId) {
		Tlog.i(TAG,"createFakeDeviceID, fakeId:"+fakeId);
		return nativecreateFakeDeviceID(fakeId);
	}

	/**  启用数据统计
	 * @param isEnable  true 开启统计数据，false 不开启统计数据
	 * @return 
	 *  0: 成功
	 *  1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *  1008: AVD_ERROR_PARA 错误的参数

	 */
	public int enableStats(boolean isEnable) {
		Tlog.i(TAG,"enableStats, isEnable:"+isEnable);
		return nativeenableStats(isEnable);
	}

	/**  获取房间统计数据
	 * @return 
	 * AVD_RoomStats 房间路由信息
	 */
	public NetworkStats.RoomStats getRoomStats() {
		return nativegetRoomStats();
	}

	/**  按设备 ID 获取网络统计数据
	 * @param deviceId 按设备 ID 获取网络统计数据
	 * @return 
	 * AVD_MediaStats 网络统计数据
	 */
	public NetworkStats.MediaStats getMediaStats(String deviceId) {
		return nativegetMediaStats(deviceId);
	}

	/**  获取语音路由统计数据
	 * @return 
	 * AVD_MediaStats 网络统计数据
	 */
	public NetworkStats.MediaStats getAudioStats() {		
		return nativegetAudioStats();
	}

	/**  特殊开关配置
	 * @param type AVD_ROOM_OPTION_TYPE 开关类型
	 * @param svalue 开关值
	 * @return 
	 *  0: 成功 
	 * 	1004: AVD_ERROR_BAD_PARA 接口参数错误
	 *	1008: AVD_ERROR_PARA 错误的参数
	 *
	 */

	private FakeVideoCapturer.FourccType video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;

	/**
	 * The mixer-data format is kept in Java: "NV21" selects ft_NV21 and returns 0. An unrecognized
	 * value such as "nv21" or "RGB", or null, returns 1004 and keeps the previous format, because
	 * the comparison is case-sensitive. All other options go to native code by ordinal.
	 */
	public int setOption(Option type, String svalue) {
		Tlog.i(TAG,"setOption, type:"+type+",svalue:"+svalue);
		if(Option.ro_video_mixerdata_callback_format == type){
			boolean isvalid=true;
			if( "I420".equals(svalue) ) video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_I420;
			else if( "NV21".equals(svalue) ) video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV21;
			else if( "YV12".equals(svalue) ) video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_YV12;
			else if( "NV12".equals(svalue) ) video_mixerdata_callback_format = FakeVideoCapturer.FourccType.ft_NV12;
			else isvalid=false;

			if(isvalid){
				return  0;
			}
			return  1004;
		}
		return nativesetOption(type.ordinal(),svalue);
	}

	/**
	 * Reverses the mapping that setOption uses; any format without a case here yields "". Other
	 * options are read from native code.
	 */
	public String getOption(Option type) {
		if(Option.ro_video_mixerdata_callback_format == type){
			switch(video_mixerdata_callback_format) {
			case ft_I420 : 
				return "I420";
			case ft_NV21 : 
				return "NV21";
			case ft_NV12: 
				return "NV12";
			case ft_YV12 : 
				return "YV12";
			default : 
				return "";
			}
		}
		return nativegetOption(type.ordinal());
	}

	//获取配置
	protected int getIntOption(Option type) {
		// Only the mixer-data format gives a value, its FourccType ordinal (0 for ft_I420 if it is
		// declared first); every other option returns -1 without a native lookup.
		if(Option.ro_video_mixerdata_callback_format == type){
			return video_mixerdata_callback_format.ordinal();
		}
		return -1;
	}

	//Native给Java回调的Handler需要用到的参数
	private final int msg_onJoinResult = 1;
	private final int msg_onLeaveIndication = 2;
	private final int msg_onPublicData = 3;
	private final int msg_onPrivateData = 4;
	private final int msg_onAppDataNotify = 5;
	private final int msg_onRoomStatusNotify = 6;
	private final int msg_onConnectionStatus = 7;
	private final int msg_onOutgoingInviteStatusNotify = 8;

	/**
	 * Creates listener4native once and returns early if a handler already exists. Otherwise it
	 * builds the handler synchronously on the engine's loop thread, so the field is set before the
	 * constructor goes on. It always returns true.
	 */
	private boolean initHandler(){ 
		Tlog.i(TAG,"initHandler listener4native:"+listener4native+",listenerHandler="+listenerHandler);
		if(null==listener4native){
			listener4native=new SDKListener();
		}
		if(null!=listenerHandler){
			//Java层的接口。 当到主线程之后，还是再判断下
			return true;
		} 
		//在Loop线程中同步创建Handler
		AVDEngine.runOnLoopThreadSync(new Runnable(){
			public void run(){
				initHandler_main();
			}
		});
		return true;
	}

	private boolean initHandler_main(){
		// Binding to the main looper means every callback below runs on the main thread, whichever
		// thread posted the message.
		listenerHandler = new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message msg){
				Tlog.v(TAG,"handleMessage, msg:"+msg.toString());
				// With no app listener, only the join result goes through, since a per-join
				// listener may still need it.
				if(null == listener4cb && msg_onJoinResult != msg.what){ 
					//没有监听器时只处理加入结果
					super.handleMessage(msg);
					return;
				}
				switch (msg.what) {
				case msg_onJoinResult:
					// A per-join listener takes precedence; listener4cb is used only when
					// joinResult is null.
					if(null!=joinResult){
						joinResult.onJoinResult(msg.arg1); 
					}else if(null!=listener4cb){
						listener4cb.onJoinResult(msg.arg1);
					}
					// A nonzero result such as 1050 unregisters the network receiver and clears
					// listener4cb, so later events are dropped until setListener runs again.
					if (msg.arg1 != 0) {
						closeleaveJava();
					}
					break;
				case msg_onLeaveIndication:
					// Captured first because leave(0) clears listener4cb; the app is then told
					// about the leave after the Java and native leave steps have run.
					Listener templistener4cb=listener4cb;
					leave(0);
					if(null!=templistener4cb)
						templistener4cb.onLeaveIndication(msg.arg1, (String)msg.obj);
					break;
				case msg_onPublicData:
					listener4cb.onPublicData(msg.getData().getByteArray("data"), msg.getData().getInt("len"), msg.getData().getString("fromId")); 
					break;
				case msg_onPrivateData:
					listener4cb.onPrivateData(msg.getData().getByteArray("data"), msg.getData().getInt("len"), msg.getData().getString("fromId")); 
					break;				
				case msg_onAppDataNotify:
					listener4cb.onAppDataNotify(msg.getData().getString("key"), msg.getData().getString("value")); 
					break;
				case msg_onRoomStatusNotify:
					// Rebuilds the enum from the ordinal that onRoomStatusNotify placed in arg1.
					listener4cb.onRoomStatusNotify(RoomInfo.RoomStatus.values()[msg.arg1]);
					break;
				case msg_onConnectionStatus:
					listener4cb.onConnectionStatus(ConnectionStatus.values()[msg.arg1]); 
					break;
				case msg_onOutgoingInviteStatusNotify:  
					listener4cb.onOutgoingInviteStatusNotify(msg.getData().getInt("type"), 
							msg.getData().getString("roomId"), msg.getData().getString("addr"),  
							msg.getData().getInt("status"), msg.getData().getString("amsg"));  
					break;
				default:
					break;
				}
				// Reached for every handled message, after the switch.
				super.handleMessage(msg);
			}
		};
		return true;
	}

	/**
	 * Each method returns at once when the handler is null; otherwise it posts a Message targeted
	 * at listenerHandler, which moves the event to the main thread.
	 */
	private class SDKListener implements Listener	{
		public SDKListener() {}

		public void onJoinResult(int result) {
			if(null==listenerHandler) return;
			//java 对象使用，需要到main thread
			Message msg = Message.obtain(listenerHandler, msg_onJoinResult, result, 0);
			listenerHandler.sendMessage(msg);
		}

		/**房间被关闭了
		 * @param reason 错误码
		 * @param fromId 
		 */
		public void onLeaveIndication(int reason, String fromId){ 
			if(null==listenerHandler) return;
			// The reason goes in arg1 and fromId in obj; the handler casts obj back to String.
			Message msg = Message.obtain(listenerHandler, msg_onLeaveIndication, reason, 0, fromId);
			listenerHandler.sendMessage(msg); 
		}

		/**发布数据（公有数据区）
		 * @param appdata 数据内容
		 * @param fromId 数据来源，userId
		 */
		public void onPublicData(byte[] appdata, int len, String fromId){ 
			if(null==listenerHandler) return;
			// Packs the bytes, length and sender into a Bundle under the keys the handler reads:
			// "data", "len" and "fromId".
			Message msg = obtainMessage(msg_onPublicData, appdata, len, fromId);
			listenerHandler.sendMessage(msg); 
		}

		/**发布数据（私有数据区）
		 * @param appdata 数据内容
		 * @param fromId 数据来源，userId
		 */
		public void onPrivateData(byte[] appdata, int len, String fromId){ 
			if(null==listenerHandler) return;
			Message msg = obtainMessage(msg_onPrivateData, appdata, len, fromId);
			listenerHandler.sendMessage(msg); 
		}

		/**更新房间数据
		 * @param key 应用定义数据
		 * @param value value 为 key 的数据ID
		 */
		public void onAppDataNotify(String key, String value) {
			if(null==listenerHandler) return;
			Message msg = obtainMessage(msg_onAppDataNotify, key, value);
			listenerHandler.sendMessage(msg); 
		}

		/**房间状态改变
		 * @param status AVD_RoomStatus
		 */
		public void onRoomStatusNotify(RoomInfo.RoomStatus status) {
			if(null==listenerHandler) return;
			// Only the ordinal crosses the queue; the handler maps it back through values().
			Message msg = Message.obtain(listenerHandler, msg_onRoomStatusNotify, status.ordinal(), 0);
			listenerHandler.sendMessage(msg); 
		}

		/**连接状态
		 * @param status AVD_ConnectionStatus
		 */
		public void onConnectionStatus(ConnectionStatus status) {
			if(null==listenerHandler) return;
			Message msg = Message.obtain(listenerHandler, msg_onConnectionStatus, status.ordinal(), 0);
			listenerHandler.sendMessage(msg); 
		}

		/**发出邀请状态
		 * @param type AVD_ROOM_INVITE_TYPE 发出邀请类型
		 * @param roomId    发出邀请房间 ID
		 * @param status AVD_OutgoingStatus 发出邀请状态
		 * @param amsg 交换信息
		 */
		public void onOutgoingInviteStatusNotify(int type, String roomId, String addr, int status, String amsg){ 
			if(null==listenerHandler) return;
			Message msg = obtainMessage(msg_onOutgoingInviteStatusNotify, type, roomId, addr,  status, amsg); 
			listenerHandler.sendMessage(msg); 
		} 
	}

	/**
	 * The handler reads these back under the same keys, "key" and "value".
	 */
	private Message obtainMessage(int what, String key, String value){
		Message msg = Message.obtain(listenerHandler);
		msg.what=what;
		Bundle data = new Bundle();
		data.putString("key", key);
		data.putString("value", value);
		msg.setData(data);
		return msg;
	}

	/**
	 * The Bundle keeps the array reference passed in by the caller.
	 */
	private Message obtainMessage(int what,byte[] appdata, int len, String fromId){
		Message msg = Message.obtain(listenerHandler);
		msg.what=what;
		Bundle data = new Bundle();
		data.putInt("len", len);
		data.putString("fromId", fromId);
		data.putByteArray("data", appdata);
		msg.setData(data);
		return msg;
	}

	/**
	 * The message text is stored under "amsg", the key the handler reads it from.
	 */
	private Message obtainMessage(int what, int type, String roomId, String addr, int status, String amsg){
		Message msg = Message.obtain(listenerHandler);
		msg.what=what;
		Bundle data = new Bundle();
		data.putInt("type", type);
		data.putInt("status", status);
		data.putString("roomId", roomId);
		data.putString("addr", addr);
		data.putString("amsg", amsg);
		msg.setData(data);
		return msg;
	}

	/**加入房间事件监听器
	 */
	public interface JoinResultListener {

		/**加入房间返回
		 * <br>错误码：
		 * <br>0：加入房间成功
		 * <br>1008：AVD_ERROR_PARA 错误的参数，一般是Android SDK参数错误
		 * <br>1050：AVD_ERROR_RoomPassword 房间密码错误
		 * <br>1051：AVD_ERROR_RoomFull 房间满员了
		 * <br>1056：AVD_ERROR_RoomLocked 房间被锁了
		 * <br>1053：AVD_ERROR_RoomClosed 房间被关了
		 * <br>1052：AVD_ERROR_RoomNotStart 房间未开启
		 * <br>1057：AVD_ERROR_RoomNetwork 房间网络不佳
		 * <br>1055：AVD_ERROR_UserId userId被占了
		 * @param result 错误码
		 */
		void onJoinResult(int result);
		///加入房间返回

	};
	/**
	 * Non-null exactly while a receiver from beginNetProber is registered and has not been
	 * successfully unregistered.
	 */
	private NetworkProberLister _netProber=null;

	class NetworkProberLister implements NetworkProber.Listener { 
		/**
		 * Any status other than Network_Diconnected asks the native room to reconnect.
		 */
		public void onNetworkChanged(NetworkProber.Status status) {
			Tlog.i(TAG,"onNetworkChanged status="+status); 
			if( status!=NetworkProber.Status.Network_Diconnected){
				//有网络，尝试重连
				nativereConnect();
			}
		}
	};

	/**
	 * Idempotent: a second join while registered adds no second receiver.
	 */
	private void beginNetProber() {
		if(null==_netProber){
			_netProber = new NetworkProberLister();
			//注册网络监听器
			NetworkProber.instance().registerReceiver(_netProber);
		}
	}

	/**
	 * Guarded by this object's monitor and by the nativeobj check, so only the first call releases
	 * anything. The app listener and the network receiver are cleared before any native handle is
	 * freed.
	 */
	protected void dispose(){
		synchronized(this){
			if(0 == nativeobj) return; 

			Tlog.i(TAG,"Room dispose ");
			listener4cb=null;
			if(null!=_netProber){
				try {
					NetworkProber.instance().unregisterReceiver(_netProber);
					_netProber=null;
				} catch (Exception e) {
					Tlog.e(TAG, "NetworkProber.instance().unregisterReceiver,Exception e="+e.toString());
				}
			}

			// Detaches the bridge from the native room before freeing it.
			nativesetListener(0);

			Tlog.v(TAG,"Room dispose release native...");
			if(0!=nativeListener){
				nativeFreeListener(nativeListener);
				nativeListener=0;
			}
			if(0!=nativeobj){
				nativerelease(nativeobj);
				nativeobj=0;
			}
			// With the handler gone, late native events are dropped in SDKListener instead of
			// being posted.
			listenerHandler=null;
			listener4native=null;

			loccameraSwitch=null;
			Tlog.i(TAG,"Room dispose, out:"); 
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	////////////////////////////// 功能部件 ///////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////
	private List<Module> modules=new LinkedList<Module>(); 

	/**
	 * Returns the registered module of that type, or the result of Module.createModule for this
	 * room when there is none.
	 */
	protected Module getModule(Module.Type type){
		Module mod=findModule(type);
		return null==mod?Module.createModule(this, type):mod;
	}

	protected void addModule(Module mod){ 
		// Appends without checking for duplicates; findModule returns the first module of a given
		// type.
		modules.add(mod);
	}

	protected Module findModule(Module.Type type){ 
		// Compares type by identity and returns the first match in insertion order.
		for (Module mod:modules) {
			if (type==mod.getType()) 
				return mod;
		}
		return null;
	}
}
