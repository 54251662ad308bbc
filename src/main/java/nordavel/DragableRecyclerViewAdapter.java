/*
 * Registers an abstract RecyclerView.Adapter with a managed peer type. No methods are listed for
 * native dispatch, so item counting and view binding are left to subclasses.
 */
package nordavel;

public abstract class DragableRecyclerViewAdapter
	extends androidx.recyclerview.widget.RecyclerView.Adapter
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.DragableRecyclerViewAdapter, Chapps.Building.App.Droid", DragableRecyclerViewAdapter.class, __md_methods);
	}


	public DragableRecyclerViewAdapter ()
	{
		super ();
		// The class is abstract, so this test cannot pass here and the concrete subclass activates
		// its own managed type.
		if (getClass () == DragableRecyclerViewAdapter.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DragableRecyclerViewAdapter, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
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
		if (refList != null)
			refList.clear ();
	}
}
