/*
 * Registers a view subclass of crc64726374852180a72c.DropDownEnumLabelView_1 with a managed peer
 * type. It adds no Java overrides, so all behavior is inherited or comes from the managed side.
 * The three constructors follow the standard View forms, so the view can be built from code,
 * inflated from XML, or inflated with a default style attribute.
 */
package renvotia;

public class CountrySelector
	extends crc64726374852180a72c.DropDownEnumLabelView_1
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Authentication.CountrySelector, Chapps.Building.App.Droid", CountrySelector.class, __md_methods);
	}


	public CountrySelector (android.content.Context context)
	{
		super (context);
		if (getClass () == CountrySelector.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Authentication.CountrySelector, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public CountrySelector (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The runtime type list separates managed parameter types with colons, one for each
		// element of the argument array, so both have to stay in the same order and count.
		if (getClass () == CountrySelector.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Authentication.CountrySelector, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public CountrySelector (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// defStyleAttr names a theme attribute that supplies default values wherever attrs leaves
		// one unset.
		if (getClass () == CountrySelector.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Authentication.CountrySelector, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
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
		// Clearing drops the held references but keeps the list for later adds.
		if (refList != null)
			refList.clear ();
	}
}
