/*
 * Makes a ShapeDrawable whose painting, alpha, color filter, opacity and intrinsic size are all
 * computed in managed code. Each override forwards to a native method bound in the static block,
 * and the constructors create the managed peer, with or without a Shape. Because sizing and
 * drawing both go through the managed peer, a change to one usually needs the matching change to
 * the other.
 */
package nordavel;

public class TextDrawable
	extends android.graphics.drawable.ShapeDrawable
	implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_draw:(Landroid/graphics/Canvas;)V:GetDraw_Landroid_graphics_Canvas_Handler\n" +
			"n_getAlpha:()I:GetGetAlphaHandler\n" +
			"n_setColorFilter:(Landroid/graphics/ColorFilter;)V:GetSetColorFilter_Landroid_graphics_ColorFilter_Handler\n" +
			"n_getOpacity:()I:GetGetOpacityHandler\n" +
			"n_getIntrinsicWidth:()I:GetGetIntrinsicWidthHandler\n" +
			"n_getIntrinsicHeight:()I:GetGetIntrinsicHeightHandler\n" +
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.TextDrawable, Chapps.Building.App.Droid", TextDrawable.class, __md_methods);
	}


	public TextDrawable ()
	{
		super ();
		if (getClass () == TextDrawable.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.TextDrawable, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
	}


	public TextDrawable (android.graphics.drawable.shapes.Shape shape)
	{
		// ShapeDrawable stores the shape, and the same object is handed to the managed constructor
		// selected by the Mono.Android signature.
		super (shape);
		if (getClass () == TextDrawable.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.TextDrawable, Chapps.Building.App.Droid", "Android.Graphics.Drawables.Shapes.Shape, Mono.Android", this, new java.lang.Object[] { shape });
	}


	@Override
	public void draw (android.graphics.Canvas canvas)
	{
		// This replaces ShapeDrawable's own shape painting, so only what the managed draw paints
		// appears.
		n_draw (canvas);
	}

	private native void n_draw (android.graphics.Canvas canvas);


	@Override
	public int getAlpha ()
	{
		return n_getAlpha ();
	}

	private native int n_getAlpha ();


	@Override
	public void setColorFilter (android.graphics.ColorFilter colorFilter)
	{
		n_setColorFilter (colorFilter);
	}

	private native void n_setColorFilter (android.graphics.ColorFilter colorFilter);


	@Override
	public int getOpacity ()
	{
		// The result must be a PixelFormat value such as OPAQUE or TRANSLUCENT, which the
		// framework uses to decide whether content behind the drawable needs drawing.
		return n_getOpacity ();
	}

	private native int n_getOpacity ();


	@Override
	public int getIntrinsicWidth ()
	{
		// A result of -1 means there is no intrinsic width, and the container then decides the
		// size.
		return n_getIntrinsicWidth ();
	}

	private native int n_getIntrinsicWidth ();


	@Override
	public int getIntrinsicHeight ()
	{
		return n_getIntrinsicHeight ();
	}

	private native int n_getIntrinsicHeight ();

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
