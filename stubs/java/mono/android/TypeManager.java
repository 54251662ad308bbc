/*
 * Stand-in for the Xamarin.Android runtime (mono.android.TypeManager), a host that is not rebuilt
 * here. It creates no managed object; it keeps each activation (managed type name, constructor
 * signature, Java peer and arguments) so that a run can show it.
 */
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TypeManager {
	/** One activation as the peer handed it over. */
	public static final class Activation {
		public final String managedType;
		public final String signature;
		public final Object peer;
		public final Object[] arguments;

		Activation(String managedType, String signature, Object peer, Object[] arguments) {
			this.managedType = managedType;
			this.signature = signature;
			this.peer = peer;
			this.arguments = arguments;
		}
	}

	public static final List<Activation> activations = Collections.synchronizedList(new ArrayList<Activation>());

	private TypeManager() {
	}

	public static void Activate(String managedType, String signature, Object peer, Object[] arguments) {
		activations.add(new Activation(managedType, signature, peer, arguments));
	}
}
