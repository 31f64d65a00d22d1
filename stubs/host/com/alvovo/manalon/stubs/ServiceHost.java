package com.alvovo.manalon.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Stand-in for the part of Android that runs an app's services, which Robolectric leaves out: it
 * creates each service that the app starts or binds (one instance per class, as Android does),
 * hands it its start intents, lets an IntentService's worker finish, and destroys a service that
 * stopped itself or was stopped while nothing is bound to it.
 */
public final class ServiceHost
{
	private final Application app;
	private final ShadowApplication shadowApp;
	private final Map<String, Service> running = new LinkedHashMap<>();
	private final Set<String> bound = new HashSet<>();
	private int startId;

	public ServiceHost(Application app) {
		this.app = app;
		this.shadowApp = shadowOf(app);
	}

	/**
	 * Serves binds made with this intent (same action and component) by the real service.
	 */
	public ServiceHost serveBind(Intent bindIntent) {
		ComponentName component = bindIntent.getComponent();
		Service service = serviceFor(component);
		IBinder binder = service.onBind(bindIntent);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, binder);
		bound.add(component.getClassName());
		return this;
	}

	/**
	 * The running instance of a service class, null when it is not running.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T get(Class<T> serviceClass) {
		return (T) running.get(serviceClass.getName());
	}

	/**
	 * Runs the main looper, the started services and their workers until nothing is left to do.
	 */
	public void pump() {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean worked = deliverStarted();
			Intent intent;
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (running.containsKey(name) && !bound.contains(name)) {
					running.remove(name).onDestroy();
				}
				worked = true;
			}
			for (Service service : running.values().toArray(new Service[0])) {
				Looper worker = workerLooper(service);
				if (worker != null) {
					shadowOf(worker).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (Map.Entry<String, Service> entry : running.entrySet().toArray(new Map.Entry[0])) {
				if (shadowOf(entry.getValue()).isStoppedBySelf() && !bound.contains(entry.getKey())) {
					running.remove(entry.getKey()).onDestroy();
					worked = true;
				}
			}
			if (!worked && (shadowApp.peekNextStartedService() == null)) {
				return;
			}
		}
	}

	/**
	 * Hands the started intents to their services without waiting for their workers, so that a
	 * later intent (a cancel) can reach a service while it works. True when any was handed on.
	 */
	public boolean deliverStarted() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			Service service = serviceFor(intent.getComponent());
			service.onStartCommand(intent, 0, ++startId);
			delivered = true;
		}
		return delivered;
	}

	/**
	 * Pumps until the condition holds, letting background threads (downloads, AsyncTasks) run.
	 */
	public void pumpUntil(Callable<Boolean> condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (true) {
				pump();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
				}
				Thread.sleep(10);
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Destroys every running service, as Android does when the app's process ends.
	 */
	public void shutdown() {
		for (Service service : running.values()) {
			service.onDestroy();
		}
		running.clear();
		bound.clear();
	}

	private Service serviceFor(ComponentName component) {
		String name = component.getClassName();
		Service service = running.get(name);
		if (service == null) {
			try {
				Class<? extends Service> serviceClass =
						Class.forName(name).asSubclass(Service.class);
				service = Robolectric.buildService(serviceClass).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("no service " + name, e);
			}
			running.put(name, service);
		}
		return service;
	}

	private static Looper workerLooper(Service service) {
		if (!(service instanceof IntentService)) {
			return null;
		}
		try {
			Field field = IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
