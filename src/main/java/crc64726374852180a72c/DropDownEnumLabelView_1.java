/*
 * Registers this LinearLayout subclass with the Mono runtime when the class loads, and each
 * constructor runs the platform constructor and then asks TypeManager to create the managed object
 * with the same arguments. refList holds Java references that the runtime adds and clears through
 * the two monodroid methods.
 */
package crc64726374852180a72c;

/**
 * Java peer of the managed generic drop-down label view; the managed side holds its behaviour,
 * and this class only forwards construction and keeps references for the runtime.
 */
public class DropDownEnumLabelView_1
	extends android.widget.LinearLayout
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		// The first argument names the managed type and assembly; the class object and the method
		// string go with it.
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.DropDownEnumLabelView`1, Chapps.Building.App.Droid", DropDownEnumLabelView_1.class, __md_methods);
	}


	public DropDownEnumLabelView_1 (android.content.Context context)
	{
		super (context);
		// Activation runs only when the object is exactly this class, so a subclass constructor
		// calling super does not activate this type a second time.
		if (getClass () == DropDownEnumLabelView_1.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DropDownEnumLabelView`1, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public DropDownEnumLabelView_1 (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The signature string lists the managed parameter types, separated by colons, in the same
		// order as the Object array.
		if (getClass () == DropDownEnumLabelView_1.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DropDownEnumLabelView`1, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public DropDownEnumLabelView_1 (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == DropDownEnumLabelView_1.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.DropDownEnumLabelView`1, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	/**
	 * Created lazily on the first add, so a view that never gets a reference allocates no list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing empties the list but keeps it allocated, and it does nothing if nothing was ever
	 * added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
