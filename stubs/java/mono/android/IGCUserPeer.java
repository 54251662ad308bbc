/*
 * Stand-in for the Xamarin.Android runtime (mono.android.IGCUserPeer), a host that is not rebuilt
 * here: the interface through which the runtime's garbage collector bridge keeps the Java objects
 * a managed peer refers to.
 */
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
