/*
 * Starts both native P2P libraries of VelreViaP2P on background threads and reports their handles
 * to one shared callback, and forwards AES helpers to DoAes. init or initsdkVersion stores the
 * callback, then starts ThreadInitSY and/or ThreadInitXQ. Each thread stores its library's init
 * result in p2p_handle or p2p_xq_handle and calls onSuccess or onFali with both handles. uninit
 * releases both libraries.
 */
package com.velrevia.sdk;

import android.content.Context;

import com.velrevia.AesCode.DoAes;
import com.velrevia.base.HiLog;
import com.velrevia.getuid.HiUID;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * 
 *         初始化p2p功能、传递用户key等
 */
public class VelreViaSDK 
{

	private final static   int needInit = 1;
	
	
	/**
	 * 加密
	 */
	public static int Aes_Encrypt(byte[] srcBuf,int len)
	{
		return DoAes.Encrypt(srcBuf, len);
		
	}
	
	/**
	 * 使用指定密钥加密
	 */
	public static int Aes_EncryptAndKey(byte[] srcBuf,int len,byte[] key,int keyLen,byte[] out)
	{
		return DoAes.EncryptAndKey(srcBuf, len,key,keyLen,out);
		
	}
	
	/**
	 * 
	 * 解密
	 */
	public static int Aes_Decrypt(byte[] srcBuf,int len)
	{
		return DoAes.Decrypt(srcBuf, len);
		
	}
	
	
	/**
	 * 
	 * 使用指定密钥解密
	 */
	public static int Aes_DecryptAndKey(byte[] srcBuf,int len,byte[] key,int keyLen,byte[] out)
	{
		return DoAes.DecryptAndKey(srcBuf, len,key,keyLen,out);
		
	}
	
	/**
	 * 
	 * VelreViaSDK_sdk版本
	 */
	private final static String sdk_version = "5.5.0";
	
	
	/**
	 * 
	 *  P2P初始化字符串
	 */
	static public final String server="EFGNFJBOKAIEGHJOEKHAFPEDGLNMHMNHHHFKBADPAGJDLLKPDMANCCPKGFLBIBLCAMMLKHDOOKNKBPCIJEMA";
	
	
	static public final String server_xqnew="EJLXEKLTLKIFAUHULRICEESWLNIHPGIDAOEPHXSQEHEMIBPALQIAEREKENLKIEEOHUHWEEELEG-$$";
	static public final String server_xq="LPLXSXSULKPELOEHHUARENEESTPHEPIHPDHYHZAOLRICSQLNEKEJPAHXIBEMERELEILKIEHUHWEEEHEOEG-$$";
	/**
	 * 保存句柄
	 */
	private volatile static int p2p_handle = -1;
	
	private volatile static int p2p_xq_handle = -1;
	/**
	 * 锁
	 */
	private static Lock lock=new ReentrantLock(true);
	/**
	 * 
	 * 当前初始化次数
	 */
	private static volatile int initCount = 0;
	
	
	
	/**
	 * 
	 * VelreViaSDK_初始化接口
	 */
	private static VelreViaInitCallback initCallback;
	
	/**
	 * 
	 * 获取SDK版本号
	 * @return
	 */
	public static String getSDKVersion()
	{
		return sdk_version;
	}
	
	/**
	 * 
	 * 获取UID
	 * @return
	 */
	public static String getUid(){
		return "AAAA-123456-FDSAH";
	}
	
	/**
	 * 
	 * 初始化P2P_SDK
	 * @param context
	 * @param callback
	 */
	public static void init(Context context,VelreViaInitCallback callback)
	{
		
		HiLog.e("", 1, 0);
		// The callback is replaced before the lock is taken, so a thread still running from an
		// earlier init reports to this new callback.
		VelreViaSDK.initCallback= callback;
		
		lock.lock();
		
		// With a null context the uid file step is skipped, but both libraries are still
		// initialised.
		if(context != null){
			HiUID.isExistCreat(context);
		}
		
		// Dropping the old reference does not stop a thread that is already running; a new thread
		// is started either way.
		if(tisy != null)
		{
			tisy = null;
		}
		tisy =new ThreadInitSY();
		tisy.start();

		
		
		if(tixq != null) tixq = null;
		tixq = new ThreadInitXQ();
		tixq.start();
		
		lock.unlock();	
	}
	
	
	/**初始化
	 * @param callback
	 * @param p2pVersion
	 *       sunyun p2p_sdk  =0;
	 * 		 xiangqun p2p_sdk=1;
	 */
	public static void initsdkVersion(VelreViaInitCallback callback,int p2pVersion)
	{
		
		VelreViaSDK.initCallback= callback;
		
		lock.lock();
		
		// Only 0 and 1 start a thread. Any other p2pVersion stores the callback and starts
		// nothing.
		if(p2pVersion == 0){
			if(tisy != null)
			{
				tisy = null;
			}
			tisy =new ThreadInitSY();
			tisy.start();	
		}else if(p2pVersion == 1){
			if(tixq != null)
			{
				tixq = null;
			}		
			tixq = new ThreadInitXQ();
			tixq.start();
		}
		lock.unlock();	
	}

	
	/**
	 * 
	 * 初始化线程
	 *
	 */

	private static class ThreadInitSY extends Thread
	{
		public ThreadInitSY()
		{}
		
		public void run()
		{
			
			HiLog.e("hreadInitSY", 1, 0);
			int p2p = VelreViaP2P.HIP2PInit(VelreViaP2P.HI_P2P_SDK_VERSION_SUNYUN, server.getBytes());	
			HiLog.e("" + p2p, 1, 0);
			p2p_handle = p2p;
			initCount++;
			HiLog.e(p2p+"", 1, 0);
			// The callback runs on this init thread and receives both handles. If the XIANGQUN
			// thread has not finished, p2p_xq_handle may still be -1, for example onSuccess(5,
			// -1).
			if(p2p_handle >= 0)
			{
				if(initCallback != null) initCallback.onSuccess(p2p_handle,p2p_xq_handle);

			}
			else
			{
				if(initCallback != null)
					initCallback.onFali(p2p_handle,p2p_xq_handle);
			}
			
			initCount = 0;
			
			if(tisy != null)
			{
				tisy = null;
			}

		}
	}

	
	
	private static ThreadInitSY tisy;
	private static ThreadInitXQ tixq;
		
	private static class ThreadInitXQ extends Thread
	{
		public ThreadInitXQ()
		{
		
		}
		
		public void run()
		{
		
			HiLog.e("hreadInitSY", 1, 0);
			int p2p_xq_handle_tmp = VelreViaP2P.HIP2PInit(VelreViaP2P.HI_P2P_SDK_VERSION_XIANGQUN, server_xq.getBytes());
			HiLog.e("" + p2p_xq_handle_tmp, 1, 0);
			p2p_xq_handle = p2p_xq_handle_tmp;
			initCount++;
			


			HiLog.e(p2p_xq_handle_tmp + "::1:" + p2p_xq_handle, 1, 0);
			if(p2p_xq_handle >= 0)
			{
				HiLog.e(p2p_xq_handle_tmp + "::2:" + p2p_xq_handle, 1, 0);
				if(initCallback != null) {
					HiLog.e(p2p_xq_handle_tmp + "::3:" + p2p_xq_handle, 1, 0);
					initCallback.onSuccess(p2p_handle,p2p_xq_handle);
				}
					
			}
			else
			{
				if(initCallback != null)
					initCallback.onFali(p2p_handle,p2p_xq_handle);
				
			}
			
			initCount = 0;
			
			if(tixq != null)
			{
				tixq = null;
			}
		}
	}

	
	/**
	 * 
	 * 释放所有SDK
	 */
	public static  int uninit()
	{
		int returnuninit = 0;
		
		// The SUNYUN deinit result is discarded and only the XIANGQUN result is returned. The
		// stored handles keep their last values.
		VelreViaP2P.HIP2PDeInit( VelreViaP2P.HI_P2P_SDK_VERSION_SUNYUN);
		returnuninit  =  VelreViaP2P.HIP2PDeInit( VelreViaP2P.HI_P2P_SDK_VERSION_XIANGQUN);

		
		if(tisy != null)
		{
			tisy = null;
		}	
		
		if(tixq != null)
		{
			tixq = null;
		}
		return returnuninit;

	}
	
	
	
	/**
	 * 
	 * 初始化回调
	 */
	public interface VelreViaInitCallback
	{
		/**
		 * sy and xq are p2p_handle and p2p_xq_handle as read at the moment the reporting thread
		 * calls back.
		 */
		public void onSuccess(int sy,int xq);
		
		public void onFali(int sy,int xq);
		
	}

	

}
