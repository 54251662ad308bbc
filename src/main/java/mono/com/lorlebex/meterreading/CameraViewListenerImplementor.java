/*
 * Relays camera view events (error, ready and layout change) from Java into the Mono runtime.
 * Loading the class registers it with a three-entry method table. The constructor then activates
 * the managed peer, but only for this exact class. Each public callback hands its arguments
 * straight to a native counterpart that the table binds to a managed handler. The reference list
 * holds objects alive on the peer's behalf until it is cleared.
 */
package mono.com.lorlebex.meterreading;

public class CameraViewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.lorlebex.meterreading.CameraViewListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCameraViewCameraError:(Lcom/lorlebex/meterreading/MeterReadingView;)V:GetOnCameraViewCameraError_Lcom_lorlebex_meterreading_MeterReadingView_Handler:Lorlebex.MeterReading.ICameraViewListenerInvoker, MeterReading-Xamarin.Droid\n" +
			"n_onCameraViewCameraReady:(Lcom/lorlebex/meterreading/MeterReadingView;)V:GetOnCameraViewCameraReady_Lcom_lorlebex_meterreading_MeterReadingView_Handler:Lorlebex.MeterReading.ICameraViewListenerInvoker, MeterReading-Xamarin.Droid\n" +
			"n_onCameraViewLayoutChanged:(Lcom/lorlebex/meterreading/MeterReadingView;ZIIII)V:GetOnCameraViewLayoutChanged_Lcom_lorlebex_meterreading_MeterReadingView_ZIIIIHandler:Lorlebex.MeterReading.ICameraViewListenerInvoker, MeterReading-Xamarin.Droid\n" +
			"";
		mono.android.Runtime.register ("Lorlebex.MeterReading.ICameraViewListenerImplementor, MeterReading-Xamarin.Droid", CameraViewListenerImplementor.class, __md_methods);
	}


	public CameraViewListenerImplementor ()
	{
		super ();
		// Comparing the exact class keeps subclasses from activating this managed type.
		if (getClass () == CameraViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Lorlebex.MeterReading.ICameraViewListenerImplementor, MeterReading-Xamarin.Droid", "", this, new java.lang.Object[] {  });
	}

	public void onCameraViewCameraError (com.lorlebex.meterreading.MeterReadingView p0)
	{
		n_onCameraViewCameraError (p0);
	}

	private native void n_onCameraViewCameraError (com.lorlebex.meterreading.MeterReadingView p0);


	public void onCameraViewCameraReady (com.lorlebex.meterreading.MeterReadingView p0)
	{
		n_onCameraViewCameraReady (p0);
	}

	private native void n_onCameraViewCameraReady (com.lorlebex.meterreading.MeterReadingView p0);


	/**
	 * The boolean and the four ints pass through unchanged and in order.
	 */
	public void onCameraViewLayoutChanged (com.lorlebex.meterreading.MeterReadingView p0, boolean p1, int p2, int p3, int p4, int p5)
	{
		n_onCameraViewLayoutChanged (p0, p1, p2, p3, p4, p5);
	}

	private native void n_onCameraViewLayoutChanged (com.lorlebex.meterreading.MeterReadingView p0, boolean p1, int p2, int p3, int p4, int p5);

	private java.util.ArrayList refList;
	/**
	 * The list is created on demand, so a peer that never adds anything allocates nothing.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it for later adds, and it does nothing if nothing was
	 * ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
