/*
 * Forwards camera listener callbacks from Java into the Mono runtime. The static initializer
 * registers this class and its method table. The constructor activates the managed peer, and each
 * public callback passes its arguments unchanged to a native method bound through that table. A
 * reference list keeps Java objects reachable for the peer.
 */
package mono.com.lorlebex.meterreading;

public class CameraListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.lorlebex.meterreading.CameraListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry pairs a native method name and its JNI signature with a
		// handler on the named managed invoker type; the trailing empty string adds nothing.
		__md_methods = 
			"n_onCameraReady:(Lcom/lorlebex/meterreading/MeterReadingFragment;)V:GetOnCameraReady_Lcom_lorlebex_meterreading_MeterReadingFragment_Handler:Lorlebex.MeterReading.ICameraListenerInvoker, MeterReading-Xamarin.Droid\n" +
			"n_onLayoutChanged:(Lcom/lorlebex/meterreading/MeterReadingFragment;ZIIII)V:GetOnLayoutChanged_Lcom_lorlebex_meterreading_MeterReadingFragment_ZIIIIHandler:Lorlebex.MeterReading.ICameraListenerInvoker, MeterReading-Xamarin.Droid\n" +
			"";
		mono.android.Runtime.register ("Lorlebex.MeterReading.ICameraListenerImplementor, MeterReading-Xamarin.Droid", CameraListenerImplementor.class, __md_methods);
	}


	public CameraListenerImplementor ()
	{
		super ();
		// A subclass skips activation here, so only an exact instance of this class creates its
		// managed peer, and with no arguments.
		if (getClass () == CameraListenerImplementor.class)
			mono.android.TypeManager.Activate ("Lorlebex.MeterReading.ICameraListenerImplementor, MeterReading-Xamarin.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onCameraReady (com.lorlebex.meterreading.MeterReadingFragment p0)
	{
		n_onCameraReady (p0);
	}

	private native void n_onCameraReady (com.lorlebex.meterreading.MeterReadingFragment p0);


	public void onLayoutChanged (com.lorlebex.meterreading.MeterReadingFragment p0, boolean p1, int p2, int p3, int p4, int p5)
	{
		n_onLayoutChanged (p0, p1, p2, p3, p4, p5);
	}

	private native void n_onLayoutChanged (com.lorlebex.meterreading.MeterReadingFragment p0, boolean p1, int p2, int p3, int p4, int p5);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first add, and duplicates are kept.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
