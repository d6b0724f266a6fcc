/*
 * Holds the integer result codes used across the SDK: AVD_OK (0) for success, client-side codes
 * built as Err_Base plus an offset, and server-side codes written as literal values below 1000.
 * Every offset code lies between 1001 and 1040, and every nonzero server code lies between 401 and
 * 815, so the two groups never share a nonzero value. Methods such as
 * FakeVideoCapturer.inputCapturedFrame return these constants directly.
 */
package cn.priladex.avd;

/**
 * Each field is a compile-time constant, which Java inlines into the classes that use it, so
 * changing a value only takes effect in callers that are recompiled.
 */
public class ErrorCode {
	/**
	 * The value 0 is shared with Err_Base_Srv below, so a zero result cannot be told apart from
	 * that server code by value alone.
	 */
	public static final int AVD_OK = 0;
	
    /**
     * Root of the client-side codes; every code that follows is Err_Base plus a fixed offset, e.g.
     * Err_Invalid_Arg is 1000 + 8 = 1008.
     */
    public static final int Err_Base	= 1000;
    public static final int Err_Failure	= Err_Base+1;
    public static final int Err_Not_Initialized	= Err_Base+2;
    public static final int Err_Already_Initialized	= Err_Base+3;
    public static final int Err_Not_Implemented	= Err_Base+4;
    public static final int Err_Null_Pointer	= Err_Base+5;
    public static final int Err_UnExpected	= Err_Base+6;
    public static final int Err_Out_Of_Memory	= Err_Base+7;
    public static final int Err_Invalid_Arg	= Err_Base+8;
    public static final int Err_Not_Available	= Err_Base+9;
    /**
     * Offsets are not contiguous: 10, 12 and 13 are skipped here, and 22 to 24 and 36 to 39 are
     * skipped further down. A new code's offset therefore has to be checked against every existing
     * one rather than taken as the last offset plus one.
     */
    public static final int Err_Not_Found		= Err_Base+11;
    public static final int Err_TimeOut	= Err_Base+14;
    public static final int Err_Wrong_Status	= Err_Base+15;
    public static final int Err_Network_Failure	= Err_Base+16;
    public static final int Err_No_Token	 	= Err_Base+17;
    public static final int Err_ImageConvert_Failed		= Err_Base+18;
    public static final int Err_Morebuff_Needed	= Err_Base+19;
    public static final int Err_DeviceOccupied 	= Err_Base+20;
    public static final int Err_Operation_Completed	= Err_Base+21;
    public static final int Err_Function_Unauthorized	= Err_Base+25;
    public static final int Err_Cluster_Invalid	= Err_Base+26;
    public static final int Err_McuConnection_Failure	= Err_Base+27;
    public static final int Err_Video_NotSupportResolution	= Err_Base+28;
    public static final int Err_Room_Close	= Err_Base+29;
    public static final int Err_Stream_Connection_TimeOut	= Err_Base+30;
    public static final int Err_Rest_GetMcu_Failure		= Err_Base+31;
    public static final int Err_Net_ChannelSignal_Failure	= Err_Base+32;
    public static final int Err_Net_ChannelData_Failure		= Err_Base+33;
    public static final int Err_Waiting_Data	= Err_Base+34;
    public static final int Err_NO_PERMISSION	= Err_Base+35;
    
    /**
     * Highest client-side code, 1000 + 40 = 1040.
     */
    public static final int Err_Engine_DuplicateInit = Err_Base+40;

	/**
	 * Server-side codes start here as plain literals rather than offsets from a base.
	 */
	public static final int Err_Base_Srv							= 0;
	public static final int Err_Unauthorized						= 401;
	public static final int Err_Rejoin								= 402;
	public static final int	Err_Room_None							= 404;
	public static final int Err_License_Expired						= 405;
	public static final int Err_Mcu_NoRegister						= 406;
	public static final int Err_Rest_InvalidParam					= 407;
	public static final int Err_Rest_Notsupported					= 408;
	public static final int Err_Rest_TimeOut						= 409;
	public static final int Err_Server_NoAvailable					= 410;
	public static final int Err_Server_OutofMaxUser					= 411;
	public static final int Err_Server_BoxVersion					= 412;
	public static final int Err_Room_InUsed							= 413;
	public static final int Err_Schedule_Failed						= 414;
	public static final int Err_NoMcu_ByRoomId						= 415;
	public static final int Err_NoRoom_InMcu						= 416;
	public static final int Err_Mcu_Offline							= 417;
	public static final int Err_Master_RpcTimeout					= 418;
	public static final int Err_Cluster_NoMaster					= 419;
	public static final int Err_Cluster_Error						= 420;
	public static final int Err_Server_NotLeader					= 421;
	public static final int Err_Server_McuNone						= 422;
	
	/**
	 * The server list is sparse as well, jumping from 422 to 436 and then to 445 and 503.
	 */
	public static final int Err_Not_Match_Version					= 436;
	public static final int Err_Room_Have_No_Host					= 445;
	public static final int Err_Service_Unavailable					= 503;
	public static final int Err_Server_TimeOut						= 504;
	public static final int Err_Version_Invalid						= 505;
	public static final int Err_Server_OutofUser					= 506;
	public static final int Err_Room_OutofUser						= 507;
	public static final int Err_License_OutofUser					= 508;
	public static final int Err_RoomId_Invalid						= 601;
	public static final int Err_Auth_Failed							= 602;
	public static final int Err_GetMcu_NoRoom						= 612;
	public static final int Err_Proxy_UpConn_Failed					= 613;
	public static final int Err_Database_Error						= 700;
	public static final int Err_Server_NoPermition					= 701;
	public static final int Err_Room_OutofVideo						= 800;
	public static final int Err_Room_OutofAudio						= 801;
	public static final int Err_Duplicate_Publish					= 802;
	public static final int Err_Room_ErrToken						= 803;
	public static final int Err_User_DuplicateJoin					= 804;
	public static final int Err_Server_InternalError				= 805;
	public static final int Err_Server_DBConnTimeout				= 806;
	public static final int Err_User_DataConnection_Failed			= 807;
	public static final int Err_Room_KickoffBySomeone				= 808;
	public static final int Err_Room_OutofLicense					= 809;
	public static final int Err_Room_closed							= 810;
	public static final int Err_Room_server_close					= 811;
	public static final int Err_Room_Connection_Timeout			= 812;
	public static final int Err_Room_closedByRest					= 815;

}
