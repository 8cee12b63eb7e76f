/*
 * Puts two native P2P libraries behind one set of static calls, chosen per call by p2p_sdk.
 * HI_P2P_SDK_VERSION_SUNYUN (0) routes to the HIP2P natives and HI_P2P_SDK_VERSION_XIANGQUN (1)
 * routes to the HIXQP2P natives. A session handle comes back through the int[] ptr of an open
 * call, and status, channel, read, write, command and close calls then take it as an int ptr.
 * Results are int codes, and negative values come from the constant groups below. A p2p_sdk value
 * other than 0 or 1 calls no native code and returns 0.
 */
package com.velrevia.sdk;

import com.velrevia.base.HiLog;

/**
 * 
 * p2p sdk 接口
 */
public class VelreViaP2P {

	/**
	 * Codes overlap across groups: -3 is shared with ERROR_VELREVIA_TIME_OUT and -2 with
	 * ERROR_VELREVIA_ALREADY_INITIALIZED. Read a code by which call returned it.
	 */
	public static final int HI_P2P_TIME_OUT = -3;

	public static final int HI_FRAMEERROR = -2;

	/**
	 * Has the same value, -1001, as HI_P2P_HEADER_FLAGERROR below, so the two can't be told apart
	 * by number alone.
	 */
	public static final int HI_P2P_SESSION_ERROR = -1001;

	/**
	 * -12 belongs to the ERROR_VELREVIA series below. It sits next to -13 (local timeout) and -14
	 * (closed by an API call) but is declared up here.
	 */
	public static final int ERROR_VELREVIA_SESSION_CLOSED_REMOTE = -12;

	public static final int ERROR_VELREVIA_TIME_OUT = -3;

	public static final int ERROR_VELREVIA_SUCCESSFUL = 0;

	/////////////////////////// 通道///////////////////////////////////
	public static final int HI_P2P_SE_CMD_CHN = 0; // 命令通道
	public static final int HI_P2P_SE_TALK_CHN = 1; // 视频通话音频在此通道
	public static final int HI_P2P_SE_REAL_CHN = 2; // 实时监控
	public static final int HI_P2P_SE_REC_CHN = 3; // 回放通道
	public static final int HI_P2P_SE_ALARM_CHN = 4; // 报警
	public static final int HI_P2P_SE_UPLOAD_CHN = 5; // 升级通道
	public static final int HI_P2P_SE_STRM_CHN_3 = 6; // 多媒体流通道
	public static final int HI_P2P_SE_STRM_CHN_4 = 7;

	/////////////////////////SEFLAG\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

	public static final int HI_P2P_SEFLAG_P2P = 0;  // 目标通道建立P2P通道标志

	/**
	 * The SEFLAG values 0 to 2 overlap channel numbers 0 to 2 above, so what an int means depends
	 * on the parameter it is passed as.
	 */
	public static final int HI_P2P_SEFLAG_RELAY = 1; // 目标通道建立Relay通道标志

	public static final int HI_P2P_SEFLAG_LAN = 2;  // 目标通道建立Lan通道标志

	
//CMD请求与应答时结果定义	
	public static final int HI_P2P_CMD_RESPONSE_FAILUE = -1000;  // 等待应答超时
	
	public static final int HI_P2P_HEADER_FLAGERROR = -1001;  //S头校验不对，
	
	public static final int HI_P2P_CMD_SESSION_FAILUE = -1002;  // session以无效，不能再进行操作
	
	/**
	 * The command result codes run -1000, -1001, -1002 and -1005; no constant is defined for -1003
	 * or -1004.
	 */
	public static final int HI_P2P_CMD_RESPONSE_FAILUE_Error = -1005;
	
	
	
	/**
	 * These are the two selector values that every public method in this class switches on.
	 */
	public static final int HI_P2P_SDK_VERSION_SUNYUN = 0;
	
	public static final int HI_P2P_SDK_VERSION_XIANGQUN = 1;
	
	
///////////////////////////////////////////////////////////////////
	public static final int ERROR_VELREVIA_NOT_INITIALIZED = -1;		// 系统未初始化
	public static final int ERROR_VELREVIA_ALREADY_INITIALIZED = -2;	// 系统已经初始化

	/**
	 * This series continues from -1 and -2 above and runs down to -22. Its -3 and -12 members are
	 * declared at the top of the class.
	 */
	public static final int ERROR_VELREVIA_INVALID_ID = -4;			// 无效的设备ID
	public static final int ERROR_VELREVIA_INVALID_PARAMETER = -5;	// 参数错误
	public static final int ERROR_VELREVIA_DEVICE_NOT_ONLINE = -6;	// 设备不在线
	public static final int ERROR_VELREVIA_FAIL_TO_RESOLVE_NAME = -7;	// DNS解析失败
	public static final int ERROR_VELREVIA_INVALID_PREFIX = -8;		// 无效的ID前缀
	public static final int ERROR_VELREVIA_ID_OUT_OF_DATE = -9;
	public static final int ERROR_VELREVIA_NO_RELAY_SERVER_AVAILABLE = -10;
	public static final int ERROR_VELREVIA_INVALID_SESSION_HANDLE = -11;

	public static final int ERROR_VELREVIA_SESSION_CLOSED_TIMEOUT = -13;	// 本地超时
	public static final int ERROR_VELREVIA_SESSION_CLOSED_CALLED = -14;	// 调用API关闭本地session
	public static final int ERROR_VELREVIA_REMOTE_SITE_BUFFER_FULL = -15;
	public static final int ERROR_VELREVIA_USER_LISTEN_BREAK = -16;
	public static final int ERROR_VELREVIA_MAX_SESSION = -17;	// 最大连接数
	public static final int ERROR_VELREVIA_UDP_PORT_BIND_FAILED = -18;
	public static final int ERROR_VELREVIA_USER_CONNECT_BREAK = -19;
	public static final int ERROR_VELREVIA_SESSION_CLOSED_INSUFFICIENT_MEMORY = -20;
	public static final int ERROR_VELREVIA_INVALID_APILICENSE = -21;
	public static final int ERROR_VELREVIA_FAIL_TO_CREATE_THREAD = -22;

	
	

	/**
	 * 
	 * 初始化P2P SDK(返回>=0为正确，返回小于0参照错误码)
	 */
	public static int HIP2PInit(int p2p_sdk, byte[] user_p2p_key) {

		int returnInit = 0;
	 if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
		 // Overload resolution by argument count picks the private one-argument native HIP2PInit,
		 // so this call does not recurse into the wrapper.
		 returnInit= HIP2PInit(user_p2p_key);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInit = HIXQP2PInit(user_p2p_key);
		}
		 
		return returnInit;

	}
	
	/**
	 * Native init for the SUNYUN side. It shares its name with the public wrapper but takes only
	 * the key bytes.
	 */
	private static native int HIP2PInit(byte[] user_p2p_key);
	
	
	
	
	/**
	 * 
	 * 获取当前SDK版本信息
	 */
	public static int HIP2PGetSDKInfo(int p2p_sdk) {		
		int returnInfo = 0;
	  if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
		  returnInfo= HIP2PGetSDKInfo();
			} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
				returnInfo = HIXQP2PGetSDKInfo();
			}
		return returnInfo;

	}
	
	private static native int HIP2PGetSDKInfo();

	

	/**
	 * Both selectors open a session through server bytes, but only the XIANGQUN path uses
	 * safeString and devId. The SUNYUN branch ignores them and makes the same native call as
	 * HIP2PSessionOpenByServer.
	 */
	public static int HI_P2P_SessionConnectLowPower(int p2p_sdk, int[] ptr, byte[] server_with_key,byte[] sw1, String safeString, String devId) {

		int returnInfo = 0;

		if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			HiLog.e("ppcs open", 1, 0);
			returnInfo = HIP2PSessionOpenByServer(ptr,server_with_key,sw1);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			HiLog.e("pppp open", 1, 0);
			returnInfo = HIXQP2PConnectLowPower( ptr, server_with_key,sw1,safeString, devId);
		}
		return returnInfo;

	}

	/**
	 * Differs from HI_P2P_SessionConnectLowPower only in the XIANGQUN native it calls; the SUNYUN
	 * branch is identical.
	 */
	public static int HI_P2P_SessionConnectLowPower4g(int p2p_sdk, int[] ptr, byte[] server_with_key,byte[] sw1,String safeString, String devId) {
		int returnInfo = 0;
		if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			HiLog.e("ppcs open", 1, 0);
			returnInfo = HIP2PSessionOpenByServer(ptr,server_with_key,sw1);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			HiLog.e("pppp open", 1, 0);
			returnInfo = HIXQP2PConnectLowPower4g( ptr, server_with_key,sw1,safeString, devId);
		}
		return returnInfo;

	}

	private static native int HIXQP2PConnectLowPower(int[] pointer,byte[] server_with_key,byte[] sw1, String safeString, String devId);
	private static native int HIXQP2PConnectLowPower4g(int[] pointer,byte[] server_with_key,byte[] sw1, String safeString, String devId);
	/**
	 * 
	 * 开始会话
	 */
	public static int HIP2PSessionOpen(int p2p_sdk, int[] ptr, byte[] server_with_key) {

		int returnInfo = 0;

	    if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
	    		HiLog.e("ppcs open", 1, 0);
			// The ppcs and pppp log tags show which library handled the open.
			returnInfo = HIP2PSessionOpen(ptr, server_with_key);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			HiLog.e("pppp open", 1, 0);
			returnInfo = HIXQP2PSessionOpen(ptr, server_with_key);
		}
		return returnInfo;

	}
	
	private static native int HIP2PSessionOpen(int[] ptr, byte[] server_with_key);
	
	

	/**
	 * 
	 * HIP2PSessionOpenByServer
	 */
	public static int HIP2PSessionOpenByServer(int p2p_sdk, int[] ptr, byte[] server_with_key,byte[] sw1) {

		int returnInfo = 0;

	    // Same dispatch as HIP2PSessionOpen, with the extra sw1 bytes passed unchanged to
	    // whichever native is selected.
	    if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
	    		HiLog.e("ppcs open", 1, 0);
			returnInfo = HIP2PSessionOpenByServer(ptr, server_with_key,sw1);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			HiLog.e("pppp open", 1, 0);
			returnInfo = HIXQP2PSessionOpenByServer(ptr, server_with_key,sw1);
		}
		return returnInfo;

	}
	
	private static native int HIP2PSessionOpenByServer(int[] ptr, byte[] server_with_key,byte[] sw1);
	
	
	/**
	 * 
	 * 关闭会话
	 * 
	 */
	public static int HIP2PSessionClose(int p2p_sdk, int ptr) {		
		// ptr is the handle an open call delivered through its int array. Here it is only passed
		// in, so a plain int is enough.
		int returnInfo = 0;
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {		
			returnInfo = HIP2PSessionClose(ptr);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PSessionClose(ptr);
		}		
		return returnInfo;
	}
	
	private static native int HIP2PSessionClose(int ptr);

	/**
	 * 
	 * 关闭会话(带数据)
	 * 
	 */
	public static int HIP2PSessionCloseExt(int p2p_sdk, int ptr, byte[] data) {		
		int returnInfo = 0;
	// With SUNYUN the data bytes are dropped and the plain close is used; only XIANGQUN sends them
	// along with the close.
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {		
			returnInfo = HIP2PSessionClose(ptr);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PSessionCloseExt(ptr, data);
		}		
		return returnInfo;
	}

	/**
	 * 
	 * 释放P2PSDK,返回值与初始化一致(大于等于0正确)
	 */
	public static int HIP2PDeInit(int p2p_sdk) {
		
		int returnInfo = 0;		
	// Releases only the selected library. VelreViaSDK.uninit calls this once for each library.
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PDeInit();
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PDeInit();
		}
		return returnInfo;

	}	
	
	private static native int HIP2PDeInit();
	/**
	 * 
	 * 查询会话状态，返回值为错误码，参照错误码定义
	 */
	public static int HIP2PSessionStatus(int p2p_sdk, int ptr, int[] status, byte[] mode) {
		
		int returnInfo = 0;

	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			// status and mode are arrays so the native side can write the session state into them,
			// while the int result stays an error code.
			returnInfo = HIP2PSessionStatus(ptr, status, mode);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PSessionStatus(ptr, status, mode);
		}
		return returnInfo;

	}
	
	
	private static native int HIP2PSessionStatus(int ptr, int[] status, byte[] mode);
	
	/**
	 * 
	 * 启动目标打开某个通道标识
	 */
	public static int HIP2PStartChannel(int p2p_sdk, int ptr, int flag, int seflag) {
		
		int returnInfo = 0;
		// Logged before dispatch, so the line appears even when p2p_sdk matches neither library.
		HiLog.e("HIP2PStartChannel:"+ptr+":::::"+flag, 1, 0);

	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PStartChannel(ptr, flag, seflag);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PStartChannel(ptr, flag, seflag);
		}
		return returnInfo;
		

	}
	
	private static native int HIP2PStartChannel(int ptr, int flag, int seflag);
	/**
	 * 
	 * 终止所有对P2P数据读取操作,包括：读命令通道、数据通道、文件下载操作
	 */
	public static int HIP2PStopRead(int p2p_sdk) {
		
		int returnInfo = 0;
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PStopRead();
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PStopRead();
		}
		return returnInfo;

	}
	private static native int HIP2PStopRead();
	
	
	
	/**
	 * 
	 * 阻塞读二进制数据(视频、音频、流数据)
	 */
	public static int HIP2PReadFrame(int p2p_sdk, int ptr, int seflag, byte[] data, int data_length, int timeout) {
		
		int returnInfo = 0;

	// The native result is returned unchanged. Whatever it reports about the bytes placed in data,
	// or a negative code such as HI_FRAMEERROR, comes from the native layer.
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PReadFrame(ptr, seflag, data, data_length, timeout);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PReadFrame(ptr, seflag, data, data_length, timeout);
		}
		return returnInfo;

	}
	
	
	private static native int HIP2PReadFrame(int ptr, int seflag, byte[] data, int data_length, int timeout);
	/**
	 * 
	 * 阻塞读二进制数据(视频、音频、流数据)
	 */
	public static int HIP2PReadFrame_New(int p2p_sdk, int ptr, int seflag, byte[] data, int data_length, int timeout) {
		// Takes the same arguments as HIP2PReadFrame but routes to the separate _New native of
		// each library.
		int returnInfo = 0;
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PReadFrame_New(ptr, seflag, data, data_length, timeout);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PReadFrame_New(ptr, seflag, data, data_length, timeout);
		}
		return returnInfo;

	}
	private static native int HIP2PReadFrame_New(int ptr, int seflag, byte[] data, int data_length, int timeout);
	
	/**
	 * 
	 * HIP2PReadDownLoad
	 */
	public static int HIP2PReadDownLoad(int p2p_sdk, int ptr, int seflag, byte[] data, int data_length, int timeout) {
		// Download reads have the same shape as frame reads: handle, seflag, caller buffer, its
		// length and a timeout, each forwarded to the matching native.
		int returnInfo = 0;
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PReadDownLoad(ptr, seflag, data, data_length, timeout);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PReadDownLoad(ptr, seflag, data, data_length, timeout);
		}
		return returnInfo;

	}
	
	private static native int HIP2PReadDownLoad(int ptr, int seflag, byte[] data, int data_length, int timeout);
	
	/**
	 * 
	 * HIP2PReadSnapDownLoad
	 */
	public static int HIP2PReadSnapDownLoad(int p2p_sdk, int ptr, int seflag, byte[] data, int data_length, int timeout) {
		int returnInfo = 0;
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PReadSnapDownLoad(ptr, seflag, data, data_length, timeout);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PReadSnapDownLoad(ptr, seflag, data, data_length, timeout);
		}
		return returnInfo;

	}

	private static native int HIP2PReadSnapDownLoad(int ptr, int seflag, byte[] data, int data_length, int timeout);
	
	/**
	 * 
	 * 发送原始二进制(音频、视频)流数据到目标
	 */
	public static int HIP2PWriteFrame(int p2p_sdk, int ptr, int seflag, byte[] data, int data_length) {	
		int returnInfo = 0;

	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			// Unlike the reads, the write takes no timeout; only the buffer and its length are
			// passed on.
			returnInfo = HIP2PWriteFrame(ptr, seflag, data, data_length);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PWriteFrame(ptr, seflag, data, data_length);
		}
		return returnInfo;

	}
	
	
	private static native int HIP2PWriteFrame(int ptr, int seflag, byte[] data, int data_length);
	
	
	/**
	 * 
	 * HIP2P_Cmd_Request
	 */
	
	public static int HIP2PCmdRequest(int p2p_sdk, int ptr, int com, int seflag, byte[] data, int data_length) {	
		int returnInfo = 0;
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PCmdRequest(ptr, com,seflag, data, data_length);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PCmdRequest(ptr, com,seflag, data, data_length);
		}
		return returnInfo;

	}
	private static native int HIP2PCmdRequest(int ptr, int com, int seflag, byte[] data, int data_length); 
	


	public static int HIP2PCmdRequestNewExt(int p2p_sdk, int ptr, int com, int channelNO, byte[] data, int data_length,int password,int paramCount) {
		int returnInfo = 0;
		// On SUNYUN, channelNO fills the seflag slot of the plain HIP2PCmdRequest and password and
		// paramCount are dropped. On XIANGQUN, password goes into the native's params argument.
		if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PCmdRequest(ptr, com,channelNO, data, data_length);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			HiLog.e("HIP2PCmdRequestNewExt", 1, 0);
			returnInfo = HIXQP2PCmdRequestNewExt(ptr, com,channelNO, data, data_length,password,paramCount);
		}
		return returnInfo;

	}
	private static native int HIXQP2PCmdRequestNewExt(int ptr, int com, int channelNO, byte[] data, int data_length,int params,int paramCount);

	public static int HIP2PCmdRequestExt(int p2p_sdk, int ptr, int com, int seflag, byte[] data, int data_length, int source_id) {	
		int returnInfo = 0;
		// On SUNYUN, source_id is dropped and the plain request is sent. On XIANGQUN, it is passed
		// into the native parameter named resend_times.
		if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			returnInfo = HIP2PCmdRequest(ptr, com,seflag, data, data_length);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PCmdRequestExt(ptr, com,seflag, data, data_length,source_id);
		}
		return returnInfo;

	}
	
	
	private static native int HIP2PCmdRequestExt(int ptr, int com, int seflag, byte[] data, int data_length, int resend_times);
	
	private static native int HIXQP2PCmdRequestExt(int ptr, int com, int seflag, byte[] data, int data_length, int resend_times);
	
	private static native int HIXQP2PCmdRequest(int ptr, int com, int seflag, byte[] data, int data_length);
	
	/**
	 * 
	 * HIP2P_Cmd_ReadRespone
	 */	
	public static int HIP2PCmdReadResponse(int p2p_sdk, int ptr, int com, int[] seflag, byte[] data, int[] data_length, int[] error_code, int timeout, int session_close) {			
		int returnInfo = 0;
	if (p2p_sdk == HI_P2P_SDK_VERSION_SUNYUN) {
			// seflag, data_length and error_code are arrays so the native read can write the
			// reply's flag, length and error code into them. session_close and timeout pass
			// straight through.
			returnInfo = HIP2PCmdReadResponse(ptr, com, seflag, data, data_length, error_code, timeout, session_close);
		} else if (p2p_sdk == HI_P2P_SDK_VERSION_XIANGQUN) {
			returnInfo = HIXQP2PCmdReadResponse(ptr, com, seflag, data, data_length, error_code, timeout, session_close);
		}
		return returnInfo;

	}
	private static native int HIP2PCmdReadResponse(int ptr, int com, int[] seflag, byte[] data, int[] data_length, int[] error_code, int timeout, int session_close) ;
	
	

	/**
	 * The XIANGQUN natives mirror the SUNYUN ones one for one. The exceptions are ConnectLowPower,
	 * ConnectLowPower4g, SessionCloseExt and CmdRequestNewExt, which have no SUNYUN native.
	 */
	private static native int HIXQP2PInit(byte[] user_p2p_key);
	
	private static native int HIXQP2PDeInit();
	
	private static native int HIXQP2PGetSDKInfo();
	
	private static native int HIXQP2PSessionOpen(int[] ptr, byte[] server_with_key);
	
	private static native int HIXQP2PSessionStatus(int ptr, int[] status, byte[] mode);

	
	private static native int HIXQP2PSessionOpenByServer(int[] ptr, byte[] server_with_key,byte[] sw1);
	
	private static native int HIXQP2PSessionClose(int ptr);
	
	private static native int HIXQP2PStartChannel(int ptr, int flag, int seflag) ;
	
	private static native int HIXQP2PStopRead();

	private static native int HIXQP2PReadFrame(int ptr, int seflag, byte[] data, int data_length, int timeout) ;
	private static native int HIXQP2PReadFrame_New(int ptr, int seflag, byte[] data, int data_length, int timeout) ;

	private static native int HIXQP2PReadDownLoad(int ptr, int seflag, byte[] data, int data_length, int timeout);
	
	private static native int HIXQP2PReadSnapDownLoad(int ptr, int seflag, byte[] data, int data_length, int timeout);
	
	private static native int HIXQP2PWriteFrame(int ptr, int seflag, byte[] data, int data_length);
	
	private static native int HIXQP2PSessionCloseExt(int ptr, byte[] data);
	
	private static native int HIXQP2PCmdReadResponse(int ptr, int com, int[] seflag, byte[] data, int[] data_length, int[] error_code, int timeout, int session_close) ;


}
