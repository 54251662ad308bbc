/*
 * Runs a plain Activity whose onCreate and dialog-cancel handling both live in managed code. The
 * class registers two native methods and its constructor activates the managed peer. Because it
 * implements OnCancelListener, the activity can be passed as a dialog's cancel listener, and
 * cancellation then reaches the same managed object.
 */
package nordavel;

public class ReservedIdAlert
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer,
		android.content.DialogInterface.OnCancelListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onCancel:(Landroid/content/DialogInterface;)V:GetOnCancel_Landroid_content_DialogInterface_Handler:Android.Content.IDialogInterfaceOnCancelListenerInvoker, Mono.Android, Version=0.0.0.0, Culture=neutral, PublicKeyToken=null\n" +
			"";
		mono.android.Runtime.register ("Chapps.Building.App.Droid.Components.Common.ReservedIdAlert, Chapps.Building.App.Droid", ReservedIdAlert.class, __md_methods);
	}


	public ReservedIdAlert ()
	{
		super ();
		if (getClass () == ReservedIdAlert.class)
			mono.android.TypeManager.Activate ("Chapps.Building.App.Droid.Components.Common.ReservedIdAlert, Chapps.Building.App.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		// super.onCreate is not called on the Java side, so the base call that Activity requires
		// has to happen in the managed override.
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onCancel (android.content.DialogInterface dialog)
	{
		// This fires when a dialog using this listener is cancelled, for example through the back
		// key.
		n_onCancel (dialog);
	}

	private native void n_onCancel (android.content.DialogInterface dialog);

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
