/*
 * Stand-in for the Xamarin.Android runtime (mono.android.Runtime), a host that is not rebuilt
 * here. It binds no native methods; it keeps what each Java peer registered (managed type name and
 * method table) so that a run can show it.
 */
package mono.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Runtime {
	/** Registered Java peer class -> {managed type name, method table}. */
	public static final Map<Class<?>, String[]> registrations =
			Collections.synchronizedMap(new LinkedHashMap<Class<?>, String[]>());

	private Runtime() {
	}

	public static void register(String managedType, Class<?> javaType, String methods) {
		registrations.put(javaType, new String[] { managedType, methods });
	}
}
