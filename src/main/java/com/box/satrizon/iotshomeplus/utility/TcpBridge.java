/*
 * Runs a single-client TCP server on the loopback interface that relays bytes between the app and
 * a local peer. Callers queue outgoing byte arrays with send(). The worker thread from start()
 * accepts a client, then about every 5 ms writes at most one queued array and, when a listener is
 * set, hands any bytes already waiting to RecvListener.onLargeDataRecv. stop() sets a flag,
 * interrupts the worker and closes the listening socket; the worker then closes its client and the
 * server and clears serverSocket so the next start() binds again.
 */
package com.box.satrizon.iotshomeplus.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.device.NetClient.RecvListener;
import app.util.AppLogger;

public class TcpBridge
{
	ServerSocket serverSocket;
	Thread bridgeThread;
	int port;
	/**
	 * Shared between caller threads, which offer, and the worker, which polls;
	 * ConcurrentLinkedQueue lets both happen without locking.
	 */
	private volatile ConcurrentLinkedQueue<byte[]> outgoingQueue;
	/**
	 * Starts true so the worker's first pass accepts a client.
	 */
	private volatile boolean acceptPending;
	boolean stopped;
	RecvListener dataListener;

	/**
	 * Only stores settings; the socket is opened by start().
	 */
	public TcpBridge(int p)
	{
		port = p;
		outgoingQueue = new ConcurrentLinkedQueue<byte[]>();
		acceptPending = true;
	}

	// makes the worker drop the current client and accept a new one
	public void requestAccept()
	{
		acceptPending = true;
	}

	public void setDataListener(RecvListener listener)
	{
		dataListener = listener;
	}

	/**
	 * Null or empty arrays, and anything sent while stopped, are dropped silently. The array is
	 * queued as given, so the caller should not change it afterwards.
	 */
	public void send(byte[] out)
	{
		if (outgoingQueue == null) return;
		if (out == null) return;
		if (out.length <= 0) return;
		if (stopped) return;

		outgoingQueue.offer(out);
	}

	/**
	 * Returns false only when binding fails; binding to the loopback address with a backlog of 50
	 * means only processes on this device can connect.
	 */
	public boolean start()
	{
		if (serverSocket == null || serverSocket.isClosed())
		{
			try
			{
				serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}

		stopped = false;

		// A new worker starts only when none is running, and the queue is emptied first so stale
		// packets are not sent to the next client.
		if (bridgeThread == null || !bridgeThread.isAlive() || bridgeThread.isInterrupted())
		{
			outgoingQueue.clear();

			bridgeThread = new Thread(workerTask);
			bridgeThread.start();
		}

		AppLogger.logInfo("TCPBridge", "Bridge Start");

		return true;
	}

	public void stop()
	{
		stopped = true;

		if (bridgeThread != null)
		{
			bridgeThread.interrupt();
		}
		// Closing the listening socket ends a worker waiting in accept() and frees the port.
		try
		{
			if (serverSocket != null) serverSocket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Dropping the reference makes the next start() create a fresh worker even if the old one
		// is still finishing its cleanup.
		bridgeThread = null;

		AppLogger.logInfo("TCPBridge", "Bridge Stop");
	}

	Runnable workerTask = new Runnable()
	{
		// Returns true even when the write fails, because the IOException is only printed.
		private boolean send(Socket socket, byte [] out)
		{
			if (socket == null) return false;
			if (out == null) return false;
			if (out.length <= 0) return false;


			OutputStream os = null;
			try
			{
				os = socket.getOutputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			if (os == null) return false;

			try
			{
				os.write(out);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return true;
		}

		// Reads only when available() reports waiting bytes, so the worker loop never blocks here;
		// one call delivers at most 102400 bytes.
		private boolean receive(Socket socket)
		{
			if (socket == null) return false;

			InputStream is = null;
			try
			{
				is = socket.getInputStream();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			if (is == null) return false;

			int recvCount = 0;
			byte []buffer = new byte[1024*100];

			try
			{
				if (is.available() > 0)
				{
					recvCount = is.read(buffer);

					// Trims the buffer to the bytes actually read, so 300 waiting bytes reach the
					// listener as a 300-byte array.
					byte []packet = Arrays.copyOf(buffer, recvCount);
					if (dataListener != null)
					{
						dataListener.onLargeDataRecv("127.0.0.1", port, packet);
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void run()
		{
			// A local copy keeps this worker on the socket it started with even if start() later
			// binds a new one.
			final ServerSocket server = serverSocket;
			if (server == null)
			{
				return;
			}

			Socket socket = null;
			while (!Thread.interrupted() && !stopped && !server.isClosed())
			{
				try
				{
					// Catching the interrupt clears the thread's interrupt flag, so after stop()
					// the loop ends through the stopped or closed checks rather than through
					// Thread.interrupted().
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (stopped || server.isClosed())
				{
					break;
				}

				// accept() blocks until a client connects or the server is closed. acceptPending
				// is cleared even when accept fails, so the loop idles without a client until
				// requestAccept() is called again.
				if (acceptPending)
				{
					if (socket != null)
					{
						try
						{
							socket.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						socket = null;
					}

					try
					{
						socket = server.accept();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					acceptPending = false;
				}

				if (stopped)
				{
					break;
				}

				if (socket == null)
				{
					continue;
				}

				// At most one queued array is written per pass, so a backlog drains at about one
				// array every 5 ms.
				if (!outgoingQueue.isEmpty())
				{
					byte []packet = outgoingQueue.poll();
					send(socket, packet);
				}

				if (dataListener != null)
				{
					receive(socket);
				}
			}

			// Runs on every way out of the loop, releasing the client and the listening port.
			try
			{
				if (socket != null)
				{
					socket.close();
				}

				server.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Clearing this lets the next start() bind a fresh server socket.
			if (serverSocket == server) serverSocket = null;
		}
	};
}
