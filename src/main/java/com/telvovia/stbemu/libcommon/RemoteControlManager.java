package com.telvovia.stbemu.libcommon;

import android.app.Activity;
import android.content.SharedPreferences;

import com.telvovia.stbemu.STBEmulator;
import com.telvovia.stbemu.logger.AbstractLogger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EmptyStackException;

/**
 * TCP server for a remote control app on the phone, running when the build allows it and the
 * global preference rc_enabled is on. The protocol is plain UTF-8 lines: the client's first line
 * is the password (global preference rc_password), answered "OK" or "DENIED" (then the
 * connection is closed); every following line is an Android key code that goes to the portal
 * like an on-screen button. One client is served at a time.
 */
public class RemoteControlManager {
	private static final AbstractLogger logger = AbstractLogger.createLogger(RemoteControlManager.class);
	public static final int PORT = 8787;

	private static Activity activity;
	private static ServerSocket serverSocket;
	private static Thread serverThread;
	/**
	 * The client being served, set on the server thread.
	 */
	private static volatile Socket client;

	public static void init(Activity activity) {
		RemoteControlManager.activity = activity;
	}

	/**
	 * Closes the server and its client, then starts the server again if the settings allow it.
	 */
	public static synchronized void restart() {
		closeQuietly(client);
		closeQuietly(serverSocket);
		serverSocket = null;
		// A socket closed while its thread waits in accept frees the port only when that thread
		// leaves accept, so wait for it: else the port stays open and a new bind fails.
		if (serverThread != null) {
			try {
				serverThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		SharedPreferences preferences = AppConfig.getInstance().getPreferences();
		if (!STBEmulator.Options.REMOTE_CONTROL_APP_ENABLED
				|| !preferences.getBoolean(AppConfig.REMOTE_CONTROL_ENABLED, false)) {
			return;
		}
		final String password = preferences.getString(AppConfig.REMOTE_CONTROL_PASSWORD, "");
		try {
			// Created unbound here and bound on the thread, so a restart that closes it first
			// only makes the bind fail.
			final ServerSocket server = new ServerSocket();
			serverSocket = server;
			serverThread = new Thread(new Runnable() {
				@Override
				public void run() {
					serve(server, password);
				}
			}, "RemoteControlServer");
			serverThread.start();
		} catch (IOException e) {
			logger.error("Cannot create the remote control server: " + e);
		}
	}

	private static void serve(ServerSocket server, String password) {
		try {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(PORT));
			logger.info("Remote control server listening on port " + PORT);
			while (true) {
				Socket socket = server.accept();
				client = socket;
				handleClient(socket, password);
			}
		} catch (IOException e) {
			logger.info("Remote control server stopped: " + e);
		}
	}

	private static void handleClient(Socket socket, String password) {
		try (Socket s = socket;
			 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			 Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			boolean allowed = password.equals(in.readLine());
			out.write(allowed ? "OK\n" : "DENIED\n");
			out.flush();
			if (!allowed) {
				logger.warning("Remote control password denied for " + s.getInetAddress());
				return;
			}
			String line;
			while ((line = in.readLine()) != null) {
				final int keyCode;
				try {
					keyCode = Integer.parseInt(line.trim());
				} catch (NumberFormatException e) {
					logger.warning("Remote control sent no key code: " + line);
					continue;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendKey(keyCode);
					}
				});
			}
		} catch (IOException e) {
			logger.info("Remote control client left: " + e);
		}
	}

	/**
	 * Keys that come while no portal page exists yet are dropped.
	 */
	private static void sendKey(int keyCode) {
		try {
			CommonUtils.getWebView().getInputHandler().processOnScreenButton(keyCode);
		} catch (EmptyStackException e) {
			logger.warning("No portal page for remote key " + keyCode);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				logger.debug("Close failed: " + e);
			}
		}
	}
}
