/*
 * Registers a second view subclass of crc64726374852180a72c.DropDownEnumLabelView_1 with its own
 * managed peer type. No methods are bound for native dispatch, so display and selection behavior
 * are inherited. The constructors cover creation from code, XML inflation, and inflation with a
 * default style attribute, and each passes its arguments both to the Java superclass and to the
 * matching managed constructor.
 */
package renvotia;

public class LanguageSelector
	extends crc64726374852180a72c.DropDownEnumLabelView_1
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Authentication.LanguageSelector, Chapps.Building.App.Droid", LanguageSelector.class, __md_methods);
	}


	public LanguageSelector (android.content.Context context)
	{
		super (context);
		// A single Mono.Android type in the signature string matches the one-element argument
		// array.
		if (getClass () == LanguageSelector.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Authentication.LanguageSelector, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public LanguageSelector (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The layout inflater uses this form, and attrs carries the XML attributes of the view
		// element.
		if (getClass () == LanguageSelector.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Authentication.LanguageSelector, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}


	public LanguageSelector (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The third colon-separated type, System.Int32, lines up with defStyleAttr as the third
		// array element.
		if (getClass () == LanguageSelector.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Authentication.LanguageSelector, Chapps.Building.App.Droid", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The field stays null until the runtime first adds a reference.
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
