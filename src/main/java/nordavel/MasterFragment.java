/*
 * Gives an abstract AndroidX Fragment a registered managed peer. Its method list is empty, so it
 * overrides nothing and lifecycle callbacks stay with Fragment and subclasses, while refList keeps
 * Java objects alive for the managed side.
 */
package nordavel;

public abstract class MasterFragment
	extends androidx.fragment.app.Fragment
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.MasterFragment, Chapps.Building.App.Droid", MasterFragment.class, __md_methods);
	}


	public MasterFragment ()
	{
		super ();
		if (getClass () == MasterFragment.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.MasterFragment, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
	}


	public MasterFragment (int contentLayoutId)
	{
		// Fragment inflates this layout id in its default onCreateView, and System.Int32 in the
		// signature string picks the matching managed constructor.
		super (contentLayoutId);
		if (getClass () == MasterFragment.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.MasterFragment, Chapps.Building.App.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
		// A null list means nothing was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
