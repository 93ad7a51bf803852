/*
 * Stand-in for the phone's telephony service, which Robolectric lacks: the object behind the
 * hidden TelephonyManager.getITelephony(). One proxy implements both the framework's ITelephony
 * and the app's, and acts on Robolectric's call state.
 */
package standins;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class TelephonyService implements InvocationHandler {

	private final TelephonyManager mTelephonyManager;
	/** The calls the app made, by name; call(number) as "call " and the number. */
	public final List<String> log = new CopyOnWriteArrayList<String>();

	private TelephonyService(Context context) {
		mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Installs the service where getITelephony() finds it. */
	public static TelephonyService install(Context context) {
		TelephonyService service = new TelephonyService(context);
		Object proxy = Proxy.newProxyInstance(TelephonyService.class.getClassLoader(),
				new Class<?>[] { com.android.internal.telephony.ITelephony.class,
						us.jaldeno.advanced.call.blocker.ITelephony.class }, service);
		TelephonyManager.setupITelephonyForTest((com.android.internal.telephony.ITelephony) proxy);
		return service;
	}

	/** Leaves getITelephony() with nothing, as on a phone whose service refuses the app. */
	public static void uninstall() {
		TelephonyManager.setupITelephonyForTest(null);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		String name = method.getName();
		log.add(args != null && args.length == 1 ? name + " " + args[0] : name);
		if (name.equals("answerRingingCall")) {
			shadowOf(mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		} else if (name.equals("endCall")) {
			shadowOf(mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
		} else if (name.equals("call") && args.length == 1) {
			shadowOf(mTelephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		}
		// Every method gives false, zero or null here, whereas the real service's endCall, for
		// one, returns true when it ends a call.
		return zero(method.getReturnType());
	}

	private static Object zero(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == long.class) return 0L;
		if (type == byte.class) return (byte) 0;
		if (type == short.class) return (short) 0;
		if (type == char.class) return (char) 0;
		if (type == float.class) return 0f;
		if (type == double.class) return 0d;
		return null;
	}
}
