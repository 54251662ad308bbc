/*
 * Routes ItemTouchHelper drag and swipe callbacks for a RecyclerView into managed code.
 * Registration binds three native methods, the constructors create the managed peer, and each
 * override returns whatever its native counterpart computes. The adapter given to the second
 * constructor goes only to the managed constructor and is not kept in any Java field, so the
 * managed side holds the link between gestures and the list data.
 */
package nordavel;

public class DragItemTouchHelperCallback
	extends androidx.recyclerview.widget.ItemTouchHelper.Callback
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry per native method below, and the descriptor in each entry has to
		// match that method's Java parameter and return types.
		__md_methods = 
			"n_getMovementFlags:(Landroidx/recyclerview/widget/RecyclerView;Landroidx/recyclerview/widget/RecyclerView$ViewHolder;)I:GetGetMovementFlags_Landroidx_recyclerview_widget_RecyclerView_Landroidx_recyclerview_widget_RecyclerView_ViewHolder_Handler\n" +
			"n_onMove:(Landroidx/recyclerview/widget/RecyclerView;Landroidx/recyclerview/widget/RecyclerView$ViewHolder;Landroidx/recyclerview/widget/RecyclerView$ViewHolder;)Z:GetOnMove_Landroidx_recyclerview_widget_RecyclerView_Landroidx_recyclerview_widget_RecyclerView_ViewHolder_Landroidx_recyclerview_widget_RecyclerView_ViewHolder_Handler\n" +
			"n_onSwiped:(Landroidx/recyclerview/widget/RecyclerView$ViewHolder;I)V:GetOnSwiped_Landroidx_recyclerview_widget_RecyclerView_ViewHolder_IHandler\n" +
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.DragItemTouchHelperCallback, Chapps.Building.App.Droid", DragItemTouchHelperCallback.class, __md_methods);
	}


	public DragItemTouchHelperCallback ()
	{
		super ();
		if (getClass () == DragItemTouchHelperCallback.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DragItemTouchHelperCallback, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
	}


	public DragItemTouchHelperCallback (nordavel.DragableRecyclerViewAdapter adapter)
	{
		// This calls the no-argument Callback constructor; the adapter reaches only the managed
		// constructor named by the second signature string.
		super ();
		if (getClass () == DragItemTouchHelperCallback.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DragItemTouchHelperCallback, Chapps.Building.App.Droid", "Chapps.Building.App.Droid.Components.Common.DragableRecyclerViewAdapter, Chapps.Building.App.Droid", this, new java.lang.Object[] { adapter });
	}


	@Override
	public int getMovementFlags (androidx.recyclerview.widget.RecyclerView recyclerView, androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder)
	{
		// Under the ItemTouchHelper contract the result packs the allowed drag and swipe
		// directions, and zero disables both for this holder.
		return n_getMovementFlags (recyclerView, viewHolder);
	}

	private native int n_getMovementFlags (androidx.recyclerview.widget.RecyclerView recyclerView, androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder);


	@Override
	public boolean onMove (androidx.recyclerview.widget.RecyclerView recyclerView, androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, androidx.recyclerview.widget.RecyclerView.ViewHolder target)
	{
		// Returning true tells ItemTouchHelper that the item moved from viewHolder's position to
		// target's.
		return n_onMove (recyclerView, viewHolder, target);
	}

	private native boolean n_onMove (androidx.recyclerview.widget.RecyclerView recyclerView, androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, androidx.recyclerview.widget.RecyclerView.ViewHolder target);


	@Override
	public void onSwiped (androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int direction)
	{
		// This runs after a row has been swiped out, and direction holds the ItemTouchHelper
		// direction constant of that swipe.
		n_onSwiped (viewHolder, direction);
	}

	private native void n_onSwiped (androidx.recyclerview.widget.RecyclerView.ViewHolder viewHolder, int direction);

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
