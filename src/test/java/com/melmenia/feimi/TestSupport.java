package com.melmenia.feimi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.example.testpic.Account;
import com.example.testpic.Bimp;
import com.example.testpic.HttpRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

/** Shared test helpers: the stub server, the app's process-wide state, and the host's part. */
public final class TestSupport {
	private TestSupport() {
	}

	/** A fresh stub server on a free loopback port, with HttpRequest pointed at it. */
	public static StubServer startServer() {
		StubServer server = StubServer.start(0, new File("stubs/data"));
		System.setProperty(HttpRequest.SERVER_PROPERTY, server.baseUrl());
		return server;
	}

	/** A server on a free loopback port that answers every request with body, with HttpRequest pointed at it. */
	public static HttpServer answering(String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] bytes = body.getBytes("UTF-8");
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		System.setProperty(HttpRequest.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/** Robolectric keeps statics between tests: put them back as on a fresh install. */
	public static void resetState() {
		System.clearProperty(HttpRequest.SERVER_PROPERTY);
		Account account = Account.getInstance();
		account.setId(null);
		account.setLoginType(Account.LOGIN_TYPE_UNLOGIN);
		account.setNickName("new User");
		account.setGender(0);
		account.setDistinct("");
		account.setEmail("");
		account.setPhone("");
		account.setPoint(0);
		account.avatarURLStr = "";
		account.didGetAlbumFromServer = false;
		account.didGetTemplateListFromServer = false;
		account.getAlbums().clear();
		FeiMiApp.currentWantGotoPage = -1;
		FeiMiApp.currentActivity = null;
		FeiMiApp.isFirstTimeUser = false;
		FeiMiApp.isFirstTimeFirstPageUserSaw = false;
		Bimp.drr.clear();
		Bimp.bmp.clear();
	}

	/** Runs the main looper (delayed posts included) until cond holds or 15 s pass. */
	public static boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity that from last asked for, as Android would; null when none. */
	@SuppressWarnings("unchecked")
	public static Activity startNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Starts the app from LogoActivity on Wi-Fi (the stub server must run) and returns the next screen. */
	public static Activity launch() {
		setWifi(true);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		waitFor(() -> shadowOf(logo).peekNextStartedActivity() != null);
		return startNext(logo);
	}

	/** Logs an app-server account in as ActivityLoginNew does after the 189 sign-in. */
	public static void loginAs(Context context, String account) {
		try {
			if (Account.isUserRegistered(context, account) || Account.registerUser(context, account)) {
				Account.loginUser(context, account);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Account.getInstance().login(context, Account.LOGIN_TYPE_ACY);
	}
}
