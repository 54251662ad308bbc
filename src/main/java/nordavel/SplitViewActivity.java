/*
 * Connects an abstract AppCompat activity to a managed peer type and forwards only onCreate to
 * native code. Other callbacks keep AppCompatActivity behavior unless a subclass changes them. The
 * two constructors differ only in whether a content layout id is passed up.
 */
package nordavel;

public abstract class SplitViewActivity
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.SplitViewActivity, Chapps.Building.App.Droid", SplitViewActivity.class, __md_methods);
	}


	public SplitViewActivity ()
	{
		super ();
		if (getClass () == SplitViewActivity.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.SplitViewActivity, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
	}


	public SplitViewActivity (int contentLayoutId)
	{
		// The activity sets this layout as its content during the base onCreate, which runs only
		// if the managed override calls the base method.
		super (contentLayoutId);
		if (getClass () == SplitViewActivity.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.SplitViewActivity, Chapps.Building.App.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Lazy creation means an activity that never gains references never allocates the list.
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
