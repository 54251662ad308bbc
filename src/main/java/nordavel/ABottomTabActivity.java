/*
 * Binds an abstract AppCompat activity to a managed peer type. The static block registers the
 * class with the Mono runtime, and each constructor asks the runtime to create the managed object.
 * onCreate and bottom-navigation item selections are forwarded to native methods that the managed
 * side implements. refList holds Java objects the managed peer needs to keep reachable.
 */
package nordavel;

public abstract class ABottomTabActivity
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer,
		com.google.android.material.bottomnavigation.BottomNavigationView.OnNavigationItemSelectedListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each entry holds the native method name, its JNI signature and the handler getter, and
		// interface methods also add the invoker type. Every entry ends in a newline, and the
		// trailing empty string closes the list.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onNavigationItemSelected:(Landroid/view/MenuItem;)Z:GetOnNavigationItemSelected_Landroid_view_MenuItem_Handler:Google.Android.Material.BottomNavigation.BottomNavigationView/IOnNavigationItemSelectedListenerInvoker, Xamarin.Google.Android.Material\n" +
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.ABottomTabActivity, Chapps.Building.App.Droid", ABottomTabActivity.class, __md_methods);
	}


	public ABottomTabActivity ()
	{
		super ();
		// The class is abstract, so getClass() here is always a subclass and the subclass's own
		// constructor does the activation; this check keeps one instance from being activated
		// twice.
		if (getClass () == ABottomTabActivity.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.ABottomTabActivity, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
	}


	public ABottomTabActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == ABottomTabActivity.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.ABottomTabActivity, Chapps.Building.App.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	@Override
	public boolean onNavigationItemSelected (android.view.MenuItem item)
	{
		// BottomNavigationView shows the item as selected only when this returns true.
		return n_onNavigationItemSelected (item);
	}

	private native boolean n_onNavigationItemSelected (android.view.MenuItem item);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so clearing before any add does nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
