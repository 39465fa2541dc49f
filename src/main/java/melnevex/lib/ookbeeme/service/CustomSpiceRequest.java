package melnevex.lib.ookbeeme.service;

/**
 * Adds nothing to its base class; the constructor only forwards its argument.
 */
public class CustomSpiceRequest extends com.octo.android.robospice.f.a.d_2 {

	public CustomSpiceRequest(com.octo.android.robospice.f.a.f_2 spring) {
		super(spring);

	}

}
