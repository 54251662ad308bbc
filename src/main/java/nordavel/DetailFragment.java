/*
 * Ties an abstract AndroidX Fragment to a managed peer type. The method list is empty, so no
 * callbacks are overridden here and lifecycle behavior comes from Fragment and from subclasses.
 */
package nordavel;

public abstract class DetailFragment
	extends androidx.fragment.app.Fragment
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.DetailFragment, Chapps.Building.App.Droid", DetailFragment.class, __md_methods);
	}


	public DetailFragment ()
	{
		super ();
		if (getClass () == DetailFragment.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DetailFragment, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
	}


	public DetailFragment (int contentLayoutId)
	{
		// The layout id goes to Fragment, and the System.Int32 signature string tells the runtime
		// which managed constructor receives the same value.
		super (contentLayoutId);
		if (getClass () == DetailFragment.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DetailFragment, Chapps.Building.App.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list object, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
